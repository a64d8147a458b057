<#-- The saved-config step of the setup returns this view name on an error; it is the config step's page. -->
<#include "/setup/config.ftlh">
