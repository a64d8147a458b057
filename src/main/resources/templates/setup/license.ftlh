<#import "/includes/layout.ftlh" as l>
<#assign reset = (resetPassword!false)>
<@l.page title=reset?then("Set password", "License setup")>
<#if reset>
<h1>Set password</h1>
<p>Enter your license key to set a new password.</p>
<#else>
<h1>License setup</h1>
<p>Enter your license key and choose a password for this bot.</p>
</#if>
<@l.messages/>
<form method="post" action="${l.ctx}${reset?then('/login/setPassword', '/setup/license')}">
    <label>License <input type="text" name="license" autofocus></label>
    <label>Password <input type="password" name="password"></label>
    <label>Confirm password <input type="password" name="passwordConfirm"></label>
    <button type="submit">${reset?then("Set password", "Continue")}</button>
</form>
</@l.page>
