<#import "/includes/layout.ftlh" as l>
<@l.page title="Select account">
<h1>Select account</h1>
<@l.messages/>
<form method="post" action="${l.ctx}/setup/account/select">
    <label>Exchange
        <select name="selectedExchange">
        <#list exchanges![] as exchange>
            <#assign name = exchange.get("name").getAsString()>
            <option value="${name}"<#if name == (currentExchange!"")> selected</#if>>${name}</option>
        </#list>
        </select>
    </label>
    <label>Account
        <select name="selectedAccount">
        <#list accounts![] as account>
            <option value="${account}"<#if account == (currentAccout!"")> selected</#if>>${account}</option>
        </#list>
        </select>
    </label>
    <#if isTestMode!false><p>Test mode is on.</p></#if>
    <button type="submit">Save</button>
</form>
</@l.page>
