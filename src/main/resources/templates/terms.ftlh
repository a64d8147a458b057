<#import "/includes/layout.ftlh" as l>
<@l.page title="Terms of service">
<h1>Terms of service</h1>
<@l.messages/>
<p>You use this software at your own risk. Trading can lose money; the software gives no advice and
no guarantee of any result.</p>
<form method="post" action="${l.ctx}/terms">
    <label><input type="checkbox" name="acceptTerms" value="true"> I accept the terms of service</label>
    <button type="submit">Continue</button>
</form>
</@l.page>
