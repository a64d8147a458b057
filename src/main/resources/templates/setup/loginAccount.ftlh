<#import "/includes/layout.ftlh" as l>
<@l.page title="Account login">
<h1>Account login</h1>
<@l.messages/>
<form method="post" action="${l.ctx}/setup/account/login">
    <label>Email <input type="email" name="email" autofocus></label>
    <label>Password <input type="password" name="password"></label>
    <button type="submit">Login</button>
</form>
<p><a href="${l.ctx}/setup/account/create">Create an account</a> | <a href="${l.ctx}/login/forgotPassword">Forgot password?</a></p>
</@l.page>
