<#import "/includes/layout.ftlh" as l>
<@l.page title="Exchange setup">
<h1>Exchange setup</h1>
<@l.messages/>
<form method="post" action="${l.ctx}/setup/exchange">
    <label>Exchange
        <select name="selectedExchange">
        <#list exchanges![] as exchange>
            <#assign name = exchange.get("name").getAsString()>
            <option value="${name}"<#if name == (currentExchange!"")> selected</#if>>${name}</option>
        </#list>
        </select>
    </label>
    <label>Account <input type="text" name="account" value="${currentAccount!""}"></label>
    <label>API key <input type="text" name="apiKey" value="${currentApiKey!""}" size="50"></label>
    <label>API secret <input type="text" name="apiSecret" value="${currentApiSecret!""}" size="50"></label>
    <label>API passphrase <input type="text" name="passphrase" value="${currentApiPassphrase!""}" size="50"></label>
    <label><input type="checkbox" name="testMode" value="true"<#if isTestMode!false> checked</#if>> Test mode (paper trading)</label>
    <label><input type="checkbox" name="testNet" value="true"<#if isTestNet!false> checked</#if>> Use the exchange's test network</label>
    <label><input type="checkbox" name="marginTrading" value="true"<#if isMargin!false> checked</#if>> Margin trading</label>
    <button type="submit">Save</button>
</form>
</@l.page>
