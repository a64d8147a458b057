/*
 * Serves the setup web pages that take an installation from account or license entry, through
 * exchange credentials, to picking a trading config and editing application settings. Each GET
 * handler checks the session role and fills the ModelMap for a view. Each POST validates the form,
 * stores results through AppPropertiesUtil or RepositoryService, and flips GlobalState flags
 * (doLicenseSetup, doExchangeSetup, doConfigSetup) that decide which step comes next. The login
 * and license POSTs put licenseInfo into GlobalState and mark the session ADMIN, and the exchange
 * and account-select pages read that cached licenseInfo afterwards. Most failures re-render the
 * same view with an "error" attribute instead of redirecting.
 */
package nl.allemex.pt.controllers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evmero.data.core.Exchanges;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import nl.allemex.pt.entities.GeneralDataEntity;
import nl.allemex.pt.entities.SettingEntity;
import nl.allemex.pt.models.LicenseType;
import nl.allemex.pt.models.PTAssistant.LicenseInfo;
import nl.allemex.pt.services.CheckSetupService;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.services.data.RepositoryService;
import nl.allemex.pt.utils.ApiUtil;
import nl.allemex.pt.utils.AppPropertiesUtil;
import nl.allemex.pt.utils.ConfigApi;
import nl.allemex.pt.utils.GlobalState;
import nl.allemex.pt.utils.GsonProvider;
import nl.allemex.pt.utils.PTAssistantApi;
import nl.allemex.pt.utils.PermissionsUtil;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.types.UserRole;
import nl.allemex.pt.utils.types.ConfigKey2;
import nl.allemex.pt.utils.types.LogCategory;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.SessionAttribute;

/**
 * Every handler path is relative to /setup/, so "/account/create" answers at
 * /setup/account/create; the injected collaborators are shared by all requests.
 */
@Controller
@RequestMapping(value = "/setup/*")
public class SetupController {

    private static final Logger log = LogManager.getLogger(SetupController.class);

    /**
     * Used both through this instance (account creation, license validation) and through static
     * accessors such as ConfigApi.getPublicConfigs(), which hold the config lists read by the
     * config pages.
     */
    @Autowired
    private ConfigApi configApi;

    @Autowired
    private PTAssistantApi ptAssistantApi;

    @Autowired
    private RepositoryService repositoryService;

    @Autowired
    private PermissionsUtil permissionsUtil;

    @Autowired
    private Util util;

    @Autowired
    private AppPropertiesUtil appPropertiesUtil;

    @Autowired
    private CheckSetupService checkSetupService;

    @Autowired
    private EvmeRoService evmeRoService;


    /**
     * A session already marked admin skips account creation and goes to the root page; any other
     * role, or no role at all, gets the form.
     */
    @RequestMapping(path = "/account/create", method = RequestMethod.GET)
    public String getCreateAccount(HttpServletRequest request, @SessionAttribute(required = false) UserRole sessionType) {

        if (permissionsUtil.isAdmin(sessionType)) {
            return "redirect:" + util.buildFullUrl(request, "/");
        }
        return "setup/createAccount";

    }

    /**
     * Creates a remote account with a hashed password, then sends the user to the login page with
     * newAccount=true so that page shows the verify-your-email note.
     */
    @RequestMapping(path = "/account/create", method = RequestMethod.POST)
    public String postCreateExchangeAccount(HttpServletRequest request,
                                            @RequestParam String email,
                                            @RequestParam String password,
                                            @RequestParam String passwordConfirm,
                                            ModelMap modelMap) throws NoSuchAlgorithmException {

        // isBlank treats null, empty and whitespace-only alike, and it runs before the match test,
        // so a blank password typed twice still gets "Set a password" rather than passing the
        // match check.
        if (StringUtils.isBlank(password)){
            modelMap.put("error", "Set a password");
            return "setup/createAccount";
        }
        else if (!password.equals(passwordConfirm)){
            modelMap.put("error", "Passwords do not match");
            return "setup/createAccount";
        }

        // The password is hashed with util.hashValue before it leaves this method; a present
        // Optional carries the service's message, which is shown to the user unchanged.
        Optional<String> error = configApi.createExchangeAccount(email, util.hashValue(password));

        if (error.isPresent()) {
            modelMap.put("error", error.get());
            return "setup/createAccount";
        }

        // login
        return "redirect:" + util.buildFullUrl(request, "/setup/account/login?newAccount=true");
    }

    /**
     * Both flags write the same "error" key, so if both are true the reset-password text replaces
     * the new-account text.
     */
    @RequestMapping(path = "/account/login", method = RequestMethod.GET)
    public String getLoginExchangeAccount(@RequestParam(defaultValue = "false") boolean newAccount, @RequestParam(defaultValue = "false") boolean resetPassword, ModelMap modelMap) {

        if (newAccount){
            modelMap.addAttribute("error", "Check your email inbox to verify your email address");
        }
        if (resetPassword){
            modelMap.addAttribute("error", "Check your email inbox to finish password reset");
        }

        return "setup/loginAccount";
    }

    /**
     * Checks the credentials against the remote license service, stores the hashed password
     * locally, records the license, and logs the session in as admin before moving on to account
     * selection.
     */
    @RequestMapping(path = "/account/login", method = RequestMethod.POST)
    public String postLoginExchangeAccount(HttpServletRequest request,
                                           @RequestParam String email,
                                           @RequestParam String password,
                                           ModelMap modelMap) throws NoSuchAlgorithmException {

        // The remote lookup uses this trimmed email, while setLicense below receives the email
        // exactly as submitted.
        String trimmedEmail = StringUtils.trim(email);

        // check if user has account
        LicenseInfo licenseInfo = ptAssistantApi.fetchLicenseInfo(trimmedEmail, util.hashValue(password));

        // A reported error is checked first, so the "no active accounts" message only appears when
        // the lookup itself succeeded.
        if (StringUtils.isNotBlank(licenseInfo.getError())){
            modelMap.put("error", licenseInfo.getError());
            return "setup/loginAccount";
        }

        // A login whose account list is empty is refused even when the credentials are valid.
        if (licenseInfo.getAccounts().size() == 0){
            modelMap.put("error", "You do not have any active accounts");
            return "setup/loginAccount";
        }

        // set password
        GeneralDataEntity generalDataEntity = repositoryService.getGeneralData();
        // The same hash that was sent to the service is stored, so both sides hold an identical
        // value.
        generalDataEntity.setPassword(util.hashValue(password));
        repositoryService.saveGeneralData(generalDataEntity);

        // Worked cases: with GlobalState.port 8081 and a stored port of 0 the stored port becomes
        // 8081; with a stored 9000 and a blank managerToken it stays 9000; with a stored 9000 and
        // a non-blank managerToken it is overwritten with 8081; a GlobalState.port of 0 never
        // changes it.
        if (GlobalState.port > 0 && (appPropertiesUtil.getPort() == 0 || !StringUtils.isBlank(GlobalState.managerToken))){
            appPropertiesUtil.setPort(GlobalState.port);
        }

        // setLicense and the setPort above are followed by saveAll, which is the call this class
        // uses to write property changes out.
        appPropertiesUtil.setLicense(email);
        appPropertiesUtil.saveAll();

        // The license step is marked done and the exchange step pending, and licenseInfo is cached
        // so later setup pages can read the licensed exchange and accounts.
        GlobalState.doLicenseSetup = false;
        GlobalState.licenseInfo = licenseInfo;
        GlobalState.doExchangeSetup = true;

        // login
        request.getSession().setAttribute("sessionType", UserRole.ADMIN);

        // This login flow continues at account selection, while postStepLicense continues at the
        // exchange form.
        return "redirect:" + util.buildFullUrl(request, "/setup/account/select");
    }

    /**
     * Only sessions that isMonitor accepts are turned away; every other role, and an absent one,
     * sees the license form.
     */
    @RequestMapping(path = "/license", method = RequestMethod.GET)
    public String stepLicense(HttpServletRequest request, @SessionAttribute(required = false) UserRole sessionType) {

        if (permissionsUtil.isMonitor(sessionType)) {
            return "redirect:" + util.buildFullUrl(request, "/");
        }
        return "setup/license";

    }

    /**
     * Registers a license key and local password, then logs the session in as admin and moves on
     * to exchange setup.
     */
    @RequestMapping(path = "/license", method = RequestMethod.POST)
    public String postStepLicense(HttpServletRequest request,
                            @RequestParam String password,
                            @RequestParam String passwordConfirm,
                            @RequestParam String license,
                            ModelMap modelMap) throws NoSuchAlgorithmException {

        // sanitize license
        String processedLicense = Util.sanitizeFileName(license);

        // check if license exist
        LicenseInfo licenseInfo = ptAssistantApi.fetchLicenseInfo(processedLicense, password);

        // The remote license lookup happens before the password checks, so a license error is
        // reported even when the two passwords differ.
        if (StringUtils.isNotBlank(licenseInfo.getError())){
            modelMap.put("error", licenseInfo.getError());
            return "setup/license";
        }

        if (StringUtils.isBlank(password)){
            modelMap.put("error", "Set a password");
            return "setup/license";
        }
        else if (!password.equals(passwordConfirm)){
            modelMap.put("error", "Passwords do not match");
            return "setup/license";
        }

        // set password
        GeneralDataEntity generalDataEntity = repositoryService.getGeneralData();
        generalDataEntity.setPassword(util.hashValue(password));
        repositoryService.saveGeneralData(generalDataEntity);

        if (GlobalState.port > 0 && (appPropertiesUtil.getPort() == 0 || !StringUtils.isBlank(GlobalState.managerToken))){
            appPropertiesUtil.setPort(GlobalState.port);
        }

        appPropertiesUtil.setLicense(processedLicense);
        appPropertiesUtil.saveAll();

        GlobalState.doLicenseSetup = false;
        GlobalState.licenseInfo = licenseInfo;
        GlobalState.doExchangeSetup = true;

        // login
        request.getSession().setAttribute("sessionType", UserRole.ADMIN);

        return "redirect:" + util.buildFullUrl(request, "/setup/exchange");
    }

    /**
     * Shows the exchange-credentials form, limited to admin and support sessions; when licenseInfo
     * has not been cached yet it raises doLicenseSetup and returns to the root page.
     */
    @RequestMapping(path = "/exchange", method = RequestMethod.GET)
    public String stepExchange(HttpServletRequest request,
                        ModelMap modelMap,
                        @SessionAttribute(required = false) UserRole sessionType) {
        if (!permissionsUtil.isAdmin(sessionType) && !permissionsUtil.isSupport(sessionType)) {
            return "redirect:" + util.buildFullUrl(request, "/");
        }

        if (GlobalState.licenseInfo == null){
            GlobalState.doLicenseSetup = true;
            return "redirect:" + util.buildFullUrl(request, "/");
        }

        // The same list building appears in the other exchange and account handlers, so a change
        // to which exchanges a license offers has to be repeated in each of them.
        List<JsonObject> exchangesJson = new ArrayList<>();

        // This match is case-sensitive while the per-exchange checks below ignore case; a
        // multi-exchange license offers every Exchanges value except EMPTY.
        if (GlobalState.licenseInfo.getExchange().equals("MULTIEXCHANGE")) {

            for (Exchanges exchangesObj : Exchanges.values()) {
                if (!exchangesObj.equals(Exchanges.EMPTY)){
                    exchangesJson.add(GlobalState.exchangeToJson(exchangesObj));
                }
            }

        }
        else {
            // Example: a license exchange of "BINANCE" yields three entries, the licensed one plus
            // BINANCEFUTURES and BINANCEFUTURESCOIN, which the sort below then orders by name.
            exchangesJson.add(GlobalState.exchangeToJson(Exchanges.getEnum(GlobalState.licenseInfo.getExchange())));

            if (GlobalState.licenseInfo.getExchange().equalsIgnoreCase("BINANCE")){
                exchangesJson.add(GlobalState.exchangeToJson(Exchanges.BINANCEFUTURES));
                exchangesJson.add(GlobalState.exchangeToJson(Exchanges.BINANCEFUTURESCOIN));
            }
            if (GlobalState.licenseInfo.getExchange().equalsIgnoreCase("BYBIT")){
                exchangesJson.add(GlobalState.exchangeToJson(Exchanges.BYBITFUTURES));
            }
            if (GlobalState.licenseInfo.getExchange().equalsIgnoreCase("KUCOIN")){
                exchangesJson.add(GlobalState.exchangeToJson(Exchanges.KUCOINFUTURES));
            }
            if (GlobalState.licenseInfo.getExchange().equalsIgnoreCase("FTX")){
                // Drops the entry named EMPTY (ignoring case) if getEnum resolved the licensed
                // exchange to it, before the futures entry is added.
                exchangesJson.removeIf(e -> e.get("name").getAsString().equalsIgnoreCase("EMPTY"));
                exchangesJson.add(GlobalState.exchangeToJson(Exchanges.FTXFUTURES));
            }

        }
        // Every object from exchangeToJson must carry a string "name" member, because both this
        // sort and the EMPTY filter read it.
        exchangesJson.sort(Comparator.comparing(e -> e.get("name").getAsString()));
        modelMap.put("exchanges", exchangesJson);

        modelMap.put("isTestMode", appPropertiesUtil.isTestMode());
        modelMap.put("isTestNet", appPropertiesUtil.isTestNet());

        // show existing values if present
        if (StringUtils.isNotBlank(appPropertiesUtil.getApiKey())) {
            String key = appPropertiesUtil.getApiKey();
            String secret = appPropertiesUtil.getApiSecret();
            String passphrase = appPropertiesUtil.getPassphrase();
            String account = appPropertiesUtil.getAccount();

            modelMap.put("currentExchange", appPropertiesUtil.getExchange());
            modelMap.put("currentAccount", account);

            if (key.length() > 5) {
                // Masks the stored key for display: a 13-character key "ABCDE12345XYZ" becomes
                // "Use current API key (ABCDE***45XYZ)". Values of five characters or fewer get no
                // hint. The word "current" in the label is what postStepExchange looks for to
                // reuse the stored value.
                modelMap.put("currentApiKey", String.format(Locale.US, "Use current API key (%s***%s)", key.substring(0, 5), key.substring(key.length() - 5)));
            }
            if (secret != null && secret.length() > 5) {
                modelMap.put("currentApiSecret", String.format(Locale.US, "Use current API secret (%s***%s)", secret.substring(0, 5), secret.substring(secret.length() - 5)));
            }
            if (passphrase != null && passphrase.length() > 5) {
                modelMap.put("currentApiPassphrase", String.format(Locale.US, "Use current API passphrase (%s***%s)", passphrase.substring(0, 5), passphrase.substring(passphrase.length() - 5)));
            }
        }

        return "setup/exchange";
    }

    /**
     * Validates the submitted exchange credentials, stores them, optionally re-checks the license,
     * then restarts the EvmeRo service and moves setup on to the config step. Support sessions can
     * view the form but only admins can submit it.
     */
    @RequestMapping(path = "/exchange", method = RequestMethod.POST)
    public String postStepExchange(ModelMap modelMap, HttpServletRequest request,
                            @RequestParam Exchanges selectedExchange,
                            @RequestParam String apiKey,
                            @RequestParam(required = false) String apiSecret,
                            @RequestParam(defaultValue = "") String passphrase,
                            @RequestParam(defaultValue = "") String account,
                            @RequestParam(defaultValue = "false") boolean testNet,
                            @RequestParam(defaultValue = "false") boolean testMode,
                            @RequestParam(defaultValue = "false") boolean marginTrading,
                            @SessionAttribute(required = false) UserRole sessionType) {

        if (!permissionsUtil.isAdmin(sessionType)) {
            return "redirect:" + util.buildFullUrl(request, "/");
        }

        // GlobalState.invalidAccount is set to true at the end of a successful save, so every
        // later submission in the same run also takes the first-time path.
        boolean firstTime = StringUtils.isBlank(appPropertiesUtil.getApiKey()) || GlobalState.invalidAccount;

        apiKey = Util.sanitizeFileName(apiKey);
        // Secrets for Exchanges.ALRAREN go through sanitizeDisplayText, and all other exchanges
        // use sanitizeFileName.
        apiSecret = (selectedExchange.equals(Exchanges.ALRAREN)) ? Util.sanitizeDisplayText(apiSecret) : Util.sanitizeFileName(apiSecret);
        // passphrase and account default to "" when absent, so trim cannot meet null here.
        passphrase = passphrase.trim();
        account = account.trim();

        String returnValue;

        // A submitted field that still holds the masked "Use current ..." label is replaced with
        // the stored value; the check runs on the already-sanitized text.
        if (apiKey.contains("current")) {
            apiKey = appPropertiesUtil.getApiKey();
        }
        if (apiSecret.contains("current")) {
            apiSecret = appPropertiesUtil.getApiSecret();
        }
        if (passphrase.contains("current")) {
            passphrase = appPropertiesUtil.getPassphrase();
        }

        // This list is only placed in the model on the error paths, so the re-rendered form offers
        // the same choices as the GET.
        List<JsonObject> exchangesJson = new ArrayList<>();

        if (GlobalState.licenseInfo.getExchange().equals("MULTIEXCHANGE")) {

            for (Exchanges exchangesObj : Exchanges.values()) {
                if (!exchangesObj.equals(Exchanges.EMPTY)){
                    exchangesJson.add(GlobalState.exchangeToJson(exchangesObj));
                }
            }

        }
        else {
            exchangesJson.add(GlobalState.exchangeToJson(Exchanges.getEnum(GlobalState.licenseInfo.getExchange())));

            if (GlobalState.licenseInfo.getExchange().equalsIgnoreCase("BINANCE")){
                exchangesJson.add(GlobalState.exchangeToJson(Exchanges.BINANCEFUTURES));
                exchangesJson.add(GlobalState.exchangeToJson(Exchanges.BINANCEFUTURESCOIN));
            }
            if (GlobalState.licenseInfo.getExchange().equalsIgnoreCase("BYBIT")){
                exchangesJson.add(GlobalState.exchangeToJson(Exchanges.BYBITFUTURES));
            }
            if (GlobalState.licenseInfo.getExchange().equalsIgnoreCase("KUCOIN")){
                exchangesJson.add(GlobalState.exchangeToJson(Exchanges.KUCOINFUTURES));
            }
            if (GlobalState.licenseInfo.getExchange().equalsIgnoreCase("FTX")){
                exchangesJson.removeIf(e -> e.get("name").getAsString().equalsIgnoreCase("EMPTY"));
                exchangesJson.add(GlobalState.exchangeToJson(Exchanges.FTXFUTURES));
            }

        }
        exchangesJson.sort(Comparator.comparing(e -> e.get("name").getAsString()));

        // These flags come from the stored properties rather than the submitted checkboxes, so an
        // error re-render shows the saved state.
        modelMap.put("isTestMode", appPropertiesUtil.isTestMode());
        modelMap.put("isTestNet", appPropertiesUtil.isTestNet());
        modelMap.put("isMargin", appPropertiesUtil.isMarginTrading());

        //API VALIDATION
        Optional<String> error = checkSetupService.validateSetup(selectedExchange, apiKey, apiSecret, passphrase, account, testNet, marginTrading);

        if (error.isPresent()) {
            modelMap.put("exchanges", exchangesJson);

            modelMap.put("error", error.get());

            // The locals are overwritten with the stored values only to build the masked hints;
            // the submitted credentials are discarded.
            if (StringUtils.isNotBlank(appPropertiesUtil.getApiKey())) {
                apiKey = appPropertiesUtil.getApiKey();
                apiSecret = appPropertiesUtil.getApiSecret();
                passphrase = appPropertiesUtil.getPassphrase();

                modelMap.put("currentExchange", appPropertiesUtil.getExchange());

                if (apiKey.length() > 5) {
                    modelMap.put("currentApiKey", String.format(Locale.US, "Use current API key (%s***%s)", apiKey.substring(0, 5), apiKey.substring(apiKey.length() - 5)));
                }
                if (apiSecret != null && apiSecret.length() > 5) {
                    modelMap.put("currentApiSecret", String.format(Locale.US, "Use current API secret (%s***%s)", apiSecret.substring(0, 5), apiSecret.substring(apiSecret.length() - 5)));
                }
                if (passphrase != null && passphrase.length() > 5) {
                    modelMap.put("currentApiPassphrase", String.format(Locale.US, "Use current API passphrase (%s***%s)", passphrase.substring(0, 5), passphrase.substring(passphrase.length() - 5)));
                }
            }
            returnValue = "setup/exchange";
            return returnValue;
        }

        //SAVE KEY/SECRET
        appPropertiesUtil.setExchange(selectedExchange.name());
        appPropertiesUtil.setApiKey(apiKey);
        appPropertiesUtil.setApiSecret(apiSecret);
        appPropertiesUtil.setPassphrase(passphrase);
        appPropertiesUtil.setAccount(account);
        appPropertiesUtil.setTestNet(testNet);
        appPropertiesUtil.setTestMode(testMode);
        appPropertiesUtil.setMarginTrading(marginTrading);

        // VALIDATE LICENSE AGAIN
        if (firstTime) {
            // Only on the first-time path is the exchange reset and the license validated again
            // against the newly set credentials.
            evmeRoService.resetExchange();

            Optional<String> licenseError = configApi.validateLicense(false);
            if (licenseError.isPresent()) {
                // These are read back through the getters after the setters above, so the hints
                // describe the just-submitted credentials.
                apiKey = appPropertiesUtil.getApiKey();
                apiSecret = appPropertiesUtil.getApiSecret();
                passphrase = appPropertiesUtil.getPassphrase();

                modelMap.put("currentExchange", appPropertiesUtil.getExchange());
                modelMap.put("currentAccount", appPropertiesUtil.getAccount());

                if (apiKey.length() > 5) {
                    modelMap.put("currentApiKey", String.format(Locale.US, "Use current API key (%s***%s)", apiKey.substring(0, 5), apiKey.substring(apiKey.length() - 5)));
                }
                if (apiSecret != null && apiSecret.length() > 5) {
                    modelMap.put("currentApiSecret", String.format(Locale.US, "Use current API secret (%s***%s)", apiSecret.substring(0, 5), apiSecret.substring(apiSecret.length() - 5)));
                }
                if (passphrase != null && passphrase.length() > 5) {
                    modelMap.put("currentApiPassphrase", String.format(Locale.US, "Use current API passphrase (%s***%s)", passphrase.substring(0, 5), passphrase.substring(passphrase.length() - 5)));
                }

                modelMap.put("exchanges", exchangesJson);
                modelMap.put("error", licenseError.get());
                returnValue = "setup/exchange";
                return returnValue;
            }
        }

        // Persisting, recording GlobalState.exchange and restarting all happen only after both
        // validation steps have passed.
        appPropertiesUtil.saveAll();

        GlobalState.exchange = selectedExchange;

        evmeRoService.setRestartRequired(true);
        evmeRoService.restart();

        // Exchange and API-key steps are cleared and the config step raised, so the root redirect
        // leads on to /setup/config.
        GlobalState.doApiKeySetup = false;
        GlobalState.doExchangeSetup = false;
        GlobalState.doConfigSetup = true;
        GlobalState.invalidAccount = true;

        return "redirect:" + util.buildFullUrl(request, "/");
    }


    /**
     * Shows the account picker built from the cached license accounts.
     */
    @RequestMapping(path = "/account/select", method = RequestMethod.GET)
    public String stepExchangeAccount(HttpServletRequest request,
                        ModelMap modelMap,
                        @SessionAttribute(required = false) UserRole sessionType) {
        // && binds tighter than ||, so this redirects when the role is neither admin nor support,
        // or when licenseInfo is missing; both cases raise doLicenseSetup.
        if (!permissionsUtil.isAdmin(sessionType) && !permissionsUtil.isSupport(sessionType)
                || GlobalState.licenseInfo == null) {
            GlobalState.doLicenseSetup = true;
            return "redirect:" + util.buildFullUrl(request, "/");
        }

        List<JsonObject> exchangesJson = new ArrayList<>();

        if (GlobalState.licenseInfo.getExchange().equals("MULTIEXCHANGE")) {

            // Unlike the exchange-step handlers, this loop keeps Exchanges.EMPTY in the
            // multi-exchange list.
            for (Exchanges exchangesObj : Exchanges.values()) {
                exchangesJson.add(GlobalState.exchangeToJson(exchangesObj));
            }

        }
        else {
            exchangesJson.add(GlobalState.exchangeToJson(Exchanges.getEnum(GlobalState.licenseInfo.getExchange())));

            if (GlobalState.licenseInfo.getExchange().equalsIgnoreCase("BINANCE")){
                exchangesJson.add(GlobalState.exchangeToJson(Exchanges.BINANCEFUTURES));
                exchangesJson.add(GlobalState.exchangeToJson(Exchanges.BINANCEFUTURESCOIN));
            }
            if (GlobalState.licenseInfo.getExchange().equalsIgnoreCase("BYBIT")){
                exchangesJson.add(GlobalState.exchangeToJson(Exchanges.BYBITFUTURES));
            }
            if (GlobalState.licenseInfo.getExchange().equalsIgnoreCase("KUCOIN")){
                exchangesJson.add(GlobalState.exchangeToJson(Exchanges.KUCOINFUTURES));
            }
            if (GlobalState.licenseInfo.getExchange().equalsIgnoreCase("FTX")){
                exchangesJson.removeIf(e -> e.get("name").getAsString().equalsIgnoreCase("EMPTY"));
                exchangesJson.add(GlobalState.exchangeToJson(Exchanges.FTXFUTURES));
            }

        }

        exchangesJson.sort(Comparator.comparing(e -> e.get("name").getAsString()));
        modelMap.put("exchanges", exchangesJson);
        modelMap.put("isTestMode", appPropertiesUtil.isTestMode());
        modelMap.put("currentExchange", appPropertiesUtil.getExchange());
        // The model key is spelled "currentAccout", and the view has to read exactly that name.
        modelMap.put("currentAccout", appPropertiesUtil.getAccount());

        ArrayList<String> accountNames = new ArrayList<>();
        // Each account element must be a JSON object whose "i" member is a string; those strings
        // are the names offered in the picker.
        GlobalState.licenseInfo.getAccounts().forEach(a -> accountNames.add(a.getAsJsonObject().get("i").getAsString()));
        modelMap.put("accounts", accountNames);

        return "setup/exchangeAccount";
    }

    /**
     * Takes a chosen exchange and account, decrypts that account's stored credentials, validates
     * them, and saves them as the active exchange configuration.
     */
    @RequestMapping(path = "/account/select", method = RequestMethod.POST)
    public String postStepExchangeAccount(ModelMap modelMap, HttpServletRequest request,
                            @RequestParam Exchanges selectedExchange,
                            @RequestParam String selectedAccount,
                            @SessionAttribute(required = false) UserRole sessionType) {

        if (!permissionsUtil.isAdmin(sessionType)) {
            return "redirect:" + util.buildFullUrl(request, "/");
        }

        // Here firstTime depends only on whether an API key is stored, unlike postStepExchange,
        // which also looks at invalidAccount.
        boolean firstTime = StringUtils.isBlank(appPropertiesUtil.getApiKey());
        String returnValue;
        String currentKey = "";
        String currentSecret = "";

        // The first account whose "i" matches case-insensitively supplies two encrypted values
        // that are decrypted with the stored license as key. In the login flow that license is the
        // submitted email. When nothing matches, key and secret stay "" and go to validation
        // empty.
        for (JsonElement elem : GlobalState.licenseInfo.getAccounts()){
            JsonObject accountObj = elem.getAsJsonObject();
            if (accountObj.get("i").getAsString().equalsIgnoreCase(selectedAccount)){
                currentKey = GlobalState.decryptString(accountObj.get("a").getAsString(), appPropertiesUtil.getLicense());
                currentSecret = GlobalState.decryptString(accountObj.get("s").getAsString(), appPropertiesUtil.getLicense());
                break;
            }
        }

        String apiKey = Util.sanitizeFileName(currentKey);
        String apiSecret = Util.sanitizeFileName(currentSecret);

        // use existing values if requested
        if (apiKey.contains("current")) {
            apiKey = appPropertiesUtil.getApiKey();
        }
        if (apiSecret.contains("current")) {
            apiSecret = appPropertiesUtil.getApiSecret();
        }

        List<JsonObject> exchangesJson = new ArrayList<>();

        if (GlobalState.licenseInfo.getExchange().equals("MULTIEXCHANGE")) {

            for (Exchanges exchangesObj : Exchanges.values()) {
                exchangesJson.add(GlobalState.exchangeToJson(exchangesObj));
            }

        }
        else {
            exchangesJson.add(GlobalState.exchangeToJson(Exchanges.getEnum(GlobalState.licenseInfo.getExchange())));

            if (GlobalState.licenseInfo.getExchange().equalsIgnoreCase("BINANCE")){
                exchangesJson.add(GlobalState.exchangeToJson(Exchanges.BINANCEFUTURES));
                exchangesJson.add(GlobalState.exchangeToJson(Exchanges.BINANCEFUTURESCOIN));
            }
            if (GlobalState.licenseInfo.getExchange().equalsIgnoreCase("BYBIT")){
                exchangesJson.add(GlobalState.exchangeToJson(Exchanges.BYBITFUTURES));
            }
            if (GlobalState.licenseInfo.getExchange().equalsIgnoreCase("FTX")){
                exchangesJson.removeIf(e -> e.get("name").getAsString().equalsIgnoreCase("EMPTY"));
                exchangesJson.add(GlobalState.exchangeToJson(Exchanges.FTXFUTURES));
            }

        }
        exchangesJson.sort(Comparator.comparing(e -> e.get("name").getAsString()));

        modelMap.put("isTestMode", appPropertiesUtil.isTestMode());
        ArrayList<String> accountNames = new ArrayList<>();
        GlobalState.licenseInfo.getAccounts().forEach(a -> accountNames.add(a.getAsJsonObject().get("i").getAsString()));

        //API VALIDATION
        Optional<String> error = checkSetupService.validateSetup(selectedExchange, apiKey, apiSecret, null, null, false, false);

        if (error.isPresent()) {
            modelMap.put("exchanges", exchangesJson);

            modelMap.put("currentExchange", appPropertiesUtil.getExchange());
            modelMap.put("currentAccout", appPropertiesUtil.getAccount());

            modelMap.put("accounts", accountNames);

            modelMap.put("error", error.get());

            returnValue = "setup/exchangeAccount";
            return returnValue;
        }

        //SAVE KEY/SECRET
        appPropertiesUtil.setExchange(selectedExchange.name());
        appPropertiesUtil.setAccount(selectedAccount);
        appPropertiesUtil.setApiKey(apiKey);
        appPropertiesUtil.setApiSecret(apiSecret);

        // VALIDATE LICENSE AGAIN
        if (firstTime || ConfigApi.getPublicConfigs().size() == 0) {
            Optional<String> licenseError = configApi.validateLicense(false);
            if (licenseError.isPresent()) {
                // Blanking and saving the key means the next submission counts as first-time
                // again, because firstTime tests for a blank key.
                appPropertiesUtil.setApiKey("");
                appPropertiesUtil.setApiSecret("");

                appPropertiesUtil.saveAll();

                modelMap.put("exchanges", exchangesJson);
                modelMap.put("currentExchange", appPropertiesUtil.getExchange());
                modelMap.put("currentAccout", appPropertiesUtil.getAccount());

                modelMap.put("accounts", accountNames);
                modelMap.put("error", licenseError.get());

                returnValue = "setup/exchangeAccount";
                return returnValue;
            }
        }

        appPropertiesUtil.saveAll();

        GlobalState.exchange = selectedExchange;

        // The restart is only flagged here, whereas postStepExchange also calls restart()
        // directly.
        evmeRoService.setRestartRequired(true);

        GlobalState.doApiKeySetup = false;
        GlobalState.doExchangeSetup = false;
        GlobalState.doConfigSetup = true;

        return "redirect:" + util.buildFullUrl(request, "/");
    }

    /**
     * Renders the config chooser: saved configs plus public configs split into default and signal
     * groups.
     */
    @RequestMapping(path = "/config", method = RequestMethod.GET)
    public String showForm(ModelMap modelMap, HttpServletRequest request, @SessionAttribute(required = false) UserRole sessionType) {

        if (!permissionsUtil.isAdmin(sessionType) && !permissionsUtil.isSupport(sessionType)) {
            return "redirect:" + util.buildFullUrl(request, "/monitoring");
        }

        // Pending exchange setup takes priority, so the config page cannot be reached before
        // credentials are saved.
        if (GlobalState.doExchangeSetup) {
            return "redirect:" + util.buildFullUrl(request, "/setup/exchange");
        }

        // The loop exits as soon as the list is non-empty and ignores validateLicense's result.
        // With a list that stays empty, validateLicense runs exactly five times; with a list
        // already filled, it runs zero times.
        int attempts = 0;
        // retry loading the public configs up to five times while the list is empty
        while (ConfigApi.getPublicConfigs().size() == 0) {
            attempts++;
            configApi.validateLicense(false);
            if (attempts >= 5) {
                break;
            }
        }

        List<String> availableConfigs = new ArrayList<>(ConfigApi.getAvailableConfigs()).stream().sorted().collect(Collectors.toList());
        // The placeholder is inserted after sorting so it stays first, and doSavedConfigs compares
        // the submitted value against this exact text.
        availableConfigs.add(0, "-Select existing setting-");

        modelMap.put("availableConfigs", availableConfigs);

        // Signal configs are those not starting with "public-EvmeRo", plus prefixed ones whose
        // lowercase name contains "signals_template". Example: "public-EvmeRo_Signals_Template"
        // goes to signals, "public-EvmeRo_Default" goes to defaults, "custom-x" goes to signals.
        List<String> signalConfigs = new ArrayList<>(ConfigApi.getPublicConfigs()).stream().filter(p -> !p.startsWith("public-EvmeRo") || p.toLowerCase(Locale.ROOT).contains("signals_template")).sorted(Comparator.comparing(n -> n)).collect(Collectors.toList());
        List<String> defaultConfigs = new ArrayList<>();

        // A SIGNAL license gets an empty default list and is offered only signal configs.
        if (!ConfigApi.getLicenseType().equals(LicenseType.SIGNAL)){
            defaultConfigs = new ArrayList<>(ConfigApi.getPublicConfigs()).stream().filter(p -> !signalConfigs.contains(p)).sorted(Comparator.comparing(n -> n)).collect(Collectors.toList());
        }

        // doPublicConfigs rejects a submission that still equals this placeholder text.
        modelMap.put("selectConfig", Collections.singletonList("-Select a default or signal config-"));
        modelMap.put("publicConfigs", defaultConfigs);
        modelMap.put("signalConfigs", signalConfigs);
        modelMap.put("selectedConfig", ConfigApi.getSelectedConfig());

        return "setup/config";

    }

    /**
     * Applies the chosen config for admins; every other role, and a request carrying "btn-back",
     * falls through to the monitoring redirect with nothing changed.
     */
    @RequestMapping(path = "/config", method = RequestMethod.POST)
    public String login(HttpServletRequest request,
                        @SessionAttribute(required = false) UserRole sessionType,
                        @RequestParam String tab,
                        @RequestParam(required = false) String publicConfig,
                        @RequestParam(required = false) String publicConfigName,
                        @RequestParam(required = false) String existingConfig,
                        @RequestParam Map<String, String> allRequestParams,
                        ModelMap modelMap) throws IOException {

        if (permissionsUtil.isAdmin(sessionType)) {

            if (!allRequestParams.keySet().contains("btn-back")) {

                // The model is filled before the switch so that an error view returned by a helper
                // still has its dropdown lists.
                List<String> availableConfigs = new ArrayList<>(ConfigApi.getAvailableConfigs()).stream().sorted().collect(Collectors.toList());
                availableConfigs.add(0, "-Select existing setting-");

                modelMap.put("availableConfigs", availableConfigs);

                List<String> signalConfigs = new ArrayList<>(ConfigApi.getPublicConfigs()).stream().filter(p -> !p.startsWith("public-EvmeRo") || p.toLowerCase(Locale.ROOT).contains("signals_template")).sorted().collect(Collectors.toList());
                List<String> defaultConfigs = new ArrayList<>();

                if (!ConfigApi.getLicenseType().equals(LicenseType.SIGNAL)){
                    defaultConfigs = new ArrayList<>(ConfigApi.getPublicConfigs()).stream().filter(p -> !signalConfigs.contains(p)).collect(Collectors.toList());
                }

                modelMap.put("selectConfig", Collections.singletonList("-Select a default or signal config-"));
                modelMap.put("publicConfigs", defaultConfigs);
                modelMap.put("signalConfigs", signalConfigs);

                modelMap.put("selectedConfig", ConfigApi.getSelectedConfig());

                // An unrecognised tab changes nothing except clearing doConfigSetup below; a
                // helper error returns its view name before that flag is cleared.
                switch (tab) {

                    case "publicConfig":
                        // The new name is sanitized before the helper's uniqueness check, so the
                        // check compares the form that would actually be stored.
                        publicConfigName = Util.sanitizeFileName(publicConfigName);
                        Optional<String> publicErrorP = doPublicConfigs(modelMap, publicConfig, publicConfigName);
                        if (publicErrorP.isPresent()) {
                            return publicErrorP.get();
                        }
                        break;

                    case "savedConfig":
                        Optional<String> savedPublicError = doSavedConfigs(modelMap, existingConfig);
                        if (savedPublicError.isPresent()) {
                            return savedPublicError.get();
                        }
                        break;

                    default:
                        break;
                }

                GlobalState.doConfigSetup = false;
            }
        }
        return "redirect:" + util.buildFullUrl(request, "/monitoring");
    }

    /**
     * Loads APPLICATION-category settings into a name-to-value map for the account settings view.
     */
    @RequestMapping(path = "/account", method = RequestMethod.GET)
    public String account(ModelMap modelMap, HttpServletRequest request, @SessionAttribute(required = false) UserRole sessionType) {

        if (!permissionsUtil.isAdmin(sessionType) && !permissionsUtil.isSupport(sessionType)) {
            return "redirect:" + util.buildFullUrl(request, "/monitoring");
        }

        List<SettingEntity> settings = repositoryService.getSettings(LogCategory.APPLICATION);

        Map<String, String> map = new HashMap<>();

        // A failure on one entry is swallowed so the rest still load; with duplicate names, the
        // later entry overwrites the earlier.
        settings.forEach(s -> {
            try {
                map.put(s.getName(), s.getValue());
            }
            catch (Exception e) {
                //do nothing
            }
        });

        modelMap.put("settings", map);

        return "setup/account";

    }

    /**
     * Saves application settings sent as a JSON body, accepting only keys named after ConfigKey2
     * constants.
     */
    @RequestMapping(path = "/account", method = RequestMethod.POST)
    public String account(ModelMap modelMap, @RequestBody(required = false) String data, HttpServletRequest request, @SessionAttribute(required = false) UserRole sessionType) {

        if (!permissionsUtil.isAdmin(sessionType)) {
            return "redirect:" + util.buildFullUrl(request, "/monitoring");
        }

        // Gson returns null for a null or empty body, and the fallback turns that into an empty
        // object, so nothing is saved rather than the call failing.
        JsonObject keys = GsonProvider.getGson().fromJson(data, JsonObject.class);
        if (keys == null) {
            keys = new JsonObject();
        }

        List<SettingEntity> entities = new ArrayList<>();

        List<ConfigKey2> configKeys = Arrays.asList(ConfigKey2.values());
        for (ConfigKey2 key : configKeys) {
            // has() matches names exactly, so a key in different case, or one that is not a
            // ConfigKey2 name, is ignored.
            if (keys.has(key.name())) {
                JsonElement valueJson = keys.get(key.name());

                SettingEntity entity = new SettingEntity();
                entity.setName(key);
                entity.setType(LogCategory.APPLICATION);

                // A JSON null is stored as an empty string rather than left unset.
                if (!valueJson.isJsonNull()) {
                    entity.setValue(valueJson.getAsString());
                }
                else {
                    entity.setValue("");
                }
                entities.add(entity);
            }
        }

        repositoryService.saveSettings(entities);
        // Reloading after the save makes appPropertiesUtil reflect the new settings immediately.
        appPropertiesUtil.loadAll();

        return "redirect:" + util.buildFullUrl(request, "/monitoring");
    }


    /**
     * Returns a view name to render on error, or empty when the existing config was accepted.
     */
    private Optional<String> doSavedConfigs(ModelMap modelMap, String existingConfig) {

        if (existingConfig.equalsIgnoreCase("-Select existing setting-")) {
            modelMap.put("error", "Please select a config to continue");
            return Optional.of("setup");
        }

        // The name must match an available config, ignoring case; an unknown name is reported back
        // with the submitted spelling.
        if (!ConfigApi.getAvailableConfigs().stream().anyMatch(p -> p.equalsIgnoreCase(existingConfig))) {
            modelMap.put("error", String.format(Locale.US, "Setting %s does not exist", existingConfig));
            return Optional.of("setup");
        }

        // when done return empty:
        if (GlobalState.isInitialSetup()) {
            // The config is switched only during initial setup; outside it a valid choice succeeds
            // without switching.
            ApiUtil.switchConfig(existingConfig);
        }

        return Optional.empty();
    }

    /**
     * Copies a public config under a new name and, during initial setup, switches to it. The
     * checks run in this order: placeholder selection, blank or duplicate name, config limit,
     * unknown public config; a copy is attempted only when all of them pass.
     */
    private Optional<String> doPublicConfigs(ModelMap modelMap, String selectedPublicConfig, String newConfigName) throws IOException {

        // Computed up front, but only consulted after the placeholder check has passed.
        boolean newConfigExists = ConfigApi.getAvailableConfigs().stream().anyMatch(p -> p.equalsIgnoreCase(newConfigName));


        if (selectedPublicConfig.equalsIgnoreCase("-Select a default or signal config-")) {
            modelMap.put("error", "Please select a config to continue");
            return Optional.of("setup/config");
        }

        // check if name is set and not existing
        if (StringUtils.isBlank(newConfigName) || newConfigExists) {
            modelMap.put("error", "Please choose a unique name for the public config");
            return Optional.of("setup/config");
        }

        else if (ConfigApi.getAvailableConfigs().size() >= ConfigApi.getMaxConfigsAllowed()) {
            modelMap.put("error", String.format(Locale.US, "You have reached the maximum number (%s) of allowed configurations. Use a saved config", ConfigApi.getMaxConfigsAllowed()));
            return Optional.of("setup/config");
        }

        else if (!ConfigApi.getPublicConfigs().stream().anyMatch(p -> p.equalsIgnoreCase(selectedPublicConfig))) {
            modelMap.put("error", String.format(Locale.US, "Setting %s does not exist", selectedPublicConfig));
            return Optional.of("setup/config");
        }
        else {
            // An empty Optional from copyPublicConfig means the copy succeeded; any value leads to
            // the generic "could not be copied" message.
            Optional<String> doErrorPublic = ApiUtil.copyPublicConfig(selectedPublicConfig, newConfigName);

            if (!doErrorPublic.isPresent()) {

                String setupConfig = newConfigName;

                // when done return empty:
                if (GlobalState.isInitialSetup()) {
                    ApiUtil.switchConfig(setupConfig);
                }
                return Optional.empty();
            }
            else {
                modelMap.put("error", String.format(Locale.US, "Public setting %s could not be copied", selectedPublicConfig));
                return Optional.of("setup/config");
            }
        }
    }
}
