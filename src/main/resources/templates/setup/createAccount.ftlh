<#import "/includes/layout.ftlh" as l>
<@l.page title="Create account">
<h1>Create account</h1>
<@l.messages/>
<form method="post" action="${l.ctx}/setup/account/create">
    <label>Email <input type="email" name="email" autofocus></label>
    <label>Password <input type="password" name="password"></label>
    <label>Confirm password <input type="password" name="passwordConfirm"></label>
    <button type="submit">Create account</button>
</form>
<p><a href="${l.ctx}/setup/account/login">I have an account</a></p>
</@l.page>
