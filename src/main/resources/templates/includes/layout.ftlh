<#-- Shared page frame; ctx is the servlet context path, so links work under any CONTEXT_PATH. -->
<#assign ctx = (springMacroRequestContext.contextPath)!"">
<#macro page title>
<!DOCTYPE html>
<html lang="en">
<head>
<meta charset="utf-8">
<title>${title}</title>
<style>
body { font-family: sans-serif; max-width: 56em; margin: 2em auto; padding: 0 1em; }
label { display: block; margin: .5em 0; }
.error { color: #b00; }
.info { color: #070; }
table { border-collapse: collapse; }
td, th { border: 1px solid #ccc; padding: .2em .5em; text-align: left; }
</style>
</head>
<body>
<#nested>
</body>
</html>
</#macro>
<#macro messages>
<#if error?has_content><p class="error">${error}</p></#if>
<#if info?has_content><p class="info">${info}</p></#if>
<#if success?has_content><p class="info">${success}</p></#if>
</#macro>
<#-- Sends the changed fields of the form as one JSON object keyed by field name (the handler reads a JSON body). -->
<#macro jsonForm id>
<script>
document.getElementById('${id}').addEventListener('submit', function (event) {
    event.preventDefault();
    var data = {};
    Array.prototype.forEach.call(event.target.elements, function (el) {
        if (el.name && el.value !== el.defaultValue) { data[el.name] = el.value; }
    });
    fetch(event.target.action, {method: 'POST', credentials: 'same-origin', headers: {'Content-Type': 'application/json'}, body: JSON.stringify(data)})
        .then(function (response) {
            if (response.redirected) { window.location = response.url; return; }
            return response.text().then(function (html) { document.open(); document.write(html); document.close(); });
        });
});
</script>
</#macro>
