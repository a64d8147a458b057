<#import "/includes/layout.ftlh" as l>
<@l.page title="My account">
<h1>My account</h1>
<@l.messages/>
<form id="settings" method="post" action="${l.ctx}/user/my-account">
    <table>
    <#list (settings!{})?keys?sort as name>
        <tr><th><label for="s-${name}">${name}</label></th><td><input id="s-${name}" name="${name}" value="${settings[name]!""}"></td></tr>
    </#list>
    </table>
    <button type="submit">Save</button>
</form>
<@l.jsonForm id="settings"/>
<p><a href="${l.ctx}/monitoring">Back</a></p>
</@l.page>
