<#import "/includes/layout.ftlh" as l>
<@l.page title="Config setup">
<h1>Config setup</h1>
<@l.messages/>
<#if selectedConfig?has_content && selectedConfig != "not-found"><p>Active config: ${selectedConfig}</p></#if>
<h2>Start from a default or signal config</h2>
<form method="post" action="${l.ctx}/setup/config">
    <input type="hidden" name="tab" value="publicConfig">
    <label>Config
        <select name="publicConfig">
        <#list selectConfig![] as c><option value="${c}">${c}</option></#list>
        <#if (publicConfigs![])?has_content><optgroup label="Default configs"><#list publicConfigs as c><option value="${c}">${c}</option></#list></optgroup></#if>
        <#if (signalConfigs![])?has_content><optgroup label="Signal configs"><#list signalConfigs as c><option value="${c}">${c}</option></#list></optgroup></#if>
        </select>
    </label>
    <label>Name of your copy <input type="text" name="publicConfigName"></label>
    <button type="submit">Use this config</button>
</form>
<h2>Use a saved config</h2>
<form method="post" action="${l.ctx}/setup/config">
    <input type="hidden" name="tab" value="savedConfig">
    <label>Config
        <select name="existingConfig">
        <#list availableConfigs![] as c><option value="${c}"<#if c == (selectedConfig!"")> selected</#if>>${c}</option></#list>
        </select>
    </label>
    <button type="submit">Use this config</button>
    <button type="submit" name="btn-back" value="true">Back</button>
</form>
</@l.page>
