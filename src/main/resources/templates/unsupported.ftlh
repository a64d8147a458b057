<#import "/includes/layout.ftlh" as l>
<@l.page title="Unsupported browser">
<h1>Unsupported browser</h1>
<p>This browser is not supported. Please use a current version of another browser.</p>
<p><small>Version ${guiVersion!""}</small></p>
</@l.page>
