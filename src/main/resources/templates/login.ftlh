<#import "/includes/layout.ftlh" as l>
<@l.page title="Login">
<h1>Login</h1>
<@l.messages/>
<form method="post" action="${l.ctx}/login">
    <label>Password <input type="password" name="password" autofocus></label>
    <button type="submit">Login</button>
</form>
<p><a href="${l.ctx}/login/forgotPassword">Forgot password?</a></p>
</@l.page>
