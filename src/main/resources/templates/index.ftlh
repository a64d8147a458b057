<#import "/includes/layout.ftlh" as l>
<@l.page title="Monitoring">
<h1>Monitoring</h1>
<@l.messages/>
<p>
    <a href="${l.ctx}/user/my-account">My account</a> |
    <a href="${l.ctx}/setup/account">Application settings</a> |
    <a href="${l.ctx}/setup/exchange">Exchange</a> |
    <a href="${l.ctx}/setup/config">Config</a> |
    <a href="${l.ctx}/login/changePassword">Change password</a> |
    <a href="${l.ctx}/logout">Logout</a>
</p>
<table>
    <tr><th>Base URL</th><td>${baseUrl!""}</td></tr>
    <tr><th>Active config</th><td>${activeConfig!""}</td></tr>
    <tr><th>Test mode</th><td>${(testMode!false)?c}</td></tr>
    <tr><th>Profit calculation</th><td>${calcMethod!""}</td></tr>
    <tr><th>Saved configs</th><td><#list availableConfigs![] as c>${c}<#sep>, </#list></td></tr>
    <tr><th>Public configs</th><td><#list publicConfigs![] as c>${c}<#sep>, </#list></td></tr>
    <tr><th>Signal configs</th><td><#list signalConfigs![] as c>${c}<#sep>, </#list></td></tr>
    <tr><th>Time zone</th><td><select name="timezone"><#list (timezones!{}) as id, label><option value="${id}">${label}</option></#list></select></td></tr>
</table>
<h2>Data</h2>
<ul>
    <#list ["position/count", "pairs", "dca", "pending", "sales", "buys", "misc", "stats"] as d>
    <li><a href="${l.ctx}/api/v2/data/${d}">${d}</a></li>
    </#list>
    <li><a href="${l.ctx}/api/v2/errors/log">log</a></li>
</ul>
</@l.page>
