<#import "/includes/layout.ftlh" as l>
<@l.page title="Change password">
<h1>Change password</h1>
<@l.messages/>
<h2>Admin</h2>
<form method="post" action="${l.ctx}/login/changePassword">
    <label>Old password <input type="password" name="passwordOld"></label>
    <label>New password <input type="password" name="password"></label>
    <label>Confirm new password <input type="password" name="passwordConfirm"></label>
    <button type="submit" name="saveAdmin" value="true">Change Password for Admin</button>
</form>
<h2>Monitor</h2>
<form method="post" action="${l.ctx}/login/changePassword">
    <label>Password <input type="password" name="password"></label>
    <label>Confirm password <input type="password" name="passwordConfirm"></label>
    <button type="submit" name="saveMonitor" value="true">${buttonLabelMonitor!"Set Password for Monitor"}</button>
</form>
<p><a href="${l.ctx}/monitoring">Back</a></p>
</@l.page>
