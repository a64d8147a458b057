/*
 * Talks to a remote configuration and license API over form posts and keeps the results in shared
 * static state for the rest of the program. init builds every endpoint URL from one base URL, and
 * most requests carry the common parameters from baseParams. validateLicense has to succeed first,
 * because it fills the config name lists, products, license type, extra data and default key that
 * the other methods and static getters read. Config sections are uploaded as strings encrypted by
 * GlobalState.encryptString with the license, read back through loadConfig, and decrypted by
 * populateCache into the shared caches when the config is the selected one. Signals are polled,
 * stored, expanded for "ALL" pairs and sent on only when they are new since the previous poll. The
 * changed and changedDontRead flags tell pollers that the selection or the cached sections were
 * altered.
 */
package nl.allemex.pt.utils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import nl.allemex.pt.exceptions.LicenseException;
import nl.allemex.pt.bot.strategy.helper.StrategyRunnerHelper;
import nl.allemex.pt.entities.GeneralDataEntity;
import nl.allemex.pt.entities.TradeSignalEntity;
import nl.allemex.pt.models.LicenseType;
import nl.allemex.pt.models.PTAssistant.LicenseInfo;
import nl.allemex.pt.models.SignalProvider;
import nl.allemex.pt.services.LocalConfigService;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.services.data.RepositoryService;
import nl.allemex.pt.services.social.MessagingService;
import nl.allemex.pt.utils.http.HttpFormClient;
import nl.allemex.pt.utils.types.ConfigKey;
import nl.allemex.pt.utils.types.ConfigSection;
import nl.allemex.pt.utils.types.NotificationChannel;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Spring component. Most of its state is static, so every instance shares the selected config, the
 * name lists, the products and the section caches. The endpoint URLs, the two change flags,
 * resaving and cacheExpiry belong to each instance.
 */
@Component
public class ConfigApi {
    private static final Logger logger = LogManager.getLogger(ConfigApi.class);

    /**
     * Name of the active config. It stays null until validateLicense reads it from the stored
     * general data, and it becomes "not-found" when that name is empty or is not among
     * availableConfigs. getSelectedConfig turns null into an empty string.
     */
    private static String selectedConfig = null;
    /**
     * Comes from the license reply. While it is false, saveConfig refuses any name that contains
     * "public-" in any letter case.
     */
    private static boolean allowedToPublish = false;
    /**
     * Keeps 5 until a license reply carries maxConfigsAllowed.
     */
    private static int maxConfigsAllowed = 5;
    /**
     * These three lists are cleared and refilled in place, never reassigned, so a list reference
     * returned by a getter keeps showing later refreshes.
     */
    private static final List<String> availableConfigs = new ArrayList<>();
    private static final List<String> publicConfigs = new ArrayList<>();
    private static final List<String> myPublicConfigs = new ArrayList<>();
    /**
     * Reassigned whole by validateLicense and refreshProducts. While it is empty, processSignals
     * returns before making any request.
     */
    private static JsonArray myProducts = new JsonArray();
    /**
     * Stays UNKNOWN until a license reply names a type, so isFullVersion is false before that.
     */
    private static LicenseType licenseType = LicenseType.UNKNOWN;
    private static JsonObject extraData = new JsonObject();

    /**
     * The text after the colon is the default used when the property is missing. init reads this
     * field once, so changing it later with setApiBaseUrl does not move the endpoints.
     */
    @Value("${server.config_base_url:https://api.tradebot.example/api}")
    private String apiBaseUrl;
    /**
     * The endpoint URLs are all set by init from apiBaseUrl and are null until init has run.
     */
    private String authenticateUrl;
    private String configDataUrl;
    private String configUpdateUrl;
    private String configDeleteUrl;
    private String configRenameUrl;
    private String configPublishUrl;
    /**
     * Built with the same path as configDeleteUrl, so both delete methods post to the same
     * endpoint.
     */
    private String configDeleteUrlAlt;
    /**
     * Built with the same path as configDataUrl. loadConfig chooses between the two by config
     * name.
     */
    private String publicConfigDataUrl;
    private String publicConfigsUrl;
    private String configListUrl;
    private String signalsUrl;
    private String signalProcessUrl;
    private String productsListUrl;
    private String pingUrl;

    /**
     * Endpoints for the exchange account calls. Those calls send the email and a value in the
     * passwordHash field.
     */
    private String exchangeAccountCreateUrl;
    private String exchangeAccountAddUrl;
    private String exchangePasswordResetUrl;
    private String timeUrl;

    /**
     * Set from "defaultKey" only after a successful authenticate reply, and null until then.
     */
    private String defaultApiKey;

    /**
     * Read from Util.getVersion in the constructor and sent with every baseParams request as
     * "version".
     */
    private final String version;
    /**
     * Raised by selectConfig, sendConfigRequest, sendRenameRequest and publishConfigAs. Only
     * setChanged lowers it, so callers poll it and then reset it.
     */
    private boolean changed = false;
    /**
     * Raised when the cached sections were written locally or by a validated save. It is lowered
     * by setChangedDontRead, and by saveConfig after a broken read-back.
     */
    private boolean changedDontRead = false;
    private boolean resaving = false;
    /**
     * Reload deadline for each section, used by getProperties. It is keyed by section only, so
     * loading any config moves the deadline for that section.
     */
    private Map<ConfigSection, LocalDateTime> cacheExpiry = new HashMap<>();
    /**
     * Case-insensitive property views of the selected config's sections, shared by all instances.
     * getCachedProperties hands out the live map.
     */
    private static Map<ConfigSection, CaseInsensitiveProperties> cachedProperties = new ConcurrentHashMap<>();
    /**
     * Decrypted JSON of the selected config's sections. The save methods upload these again when a
     * read-back looks broken.
     */
    private static Map<ConfigSection, JsonObject> cachedRawProperties = new ConcurrentHashMap<>();

    /**
     * lastModified value from the server for each config name, recorded by the last successful
     * populateCache for that name.
     */
    private static Map<String, Long> configLastModified = new ConcurrentHashMap<>();

    private final Gson gson = GsonProvider.getGson();

    /**
     * Because of type erasure Gson cannot learn the element type from List.class alone. The
     * anonymous TypeToken subclass keeps List<TradeSignalEntity> so the signals array is parsed
     * into entities.
     */
    private static Type tradeSignalListType = new TypeToken<List<TradeSignalEntity>>() {
    }.getType();

    @Autowired
    private RepositoryService repositoryService;

    @Autowired
    private MessagingService messagingService;

    @Autowired
    private AppPropertiesUtil appPropertiesUtil;

    @Autowired
    private EvmeRoService evmeRoService;

    @Autowired
    private Util util;

    @Autowired
    private PTAssistantApi ptAssistantApi;

    @Autowired
    private StrategyRunnerHelper runnerHelper;

    @Autowired
    private LocalConfigService localConfigService;

    /**
     * Stored signals as they were after the previous processSignals run. It is null until the
     * first run, so that run stores signals but sends no notifications.
     */
    private List<TradeSignalEntity> lastSignals;

    /**
     * Runs after field injection, when apiBaseUrl holds its value. The constructor could not build
     * the URLs because injection happens after construction.
     */
    @PostConstruct
    public void init() {
        String copyright = "Copyright 2017-2019, TradeBot B.V., All rights reserved." +
                "If you are seeing this code without permission, you are in violation of Copyright laws." +
                "If you modify this code in anyway we WILL take legal action.";
        // The notice text is only ever written at trace level.
        if (logger.isTraceEnabled()) logger.trace(copyright);

        // Ends the process with exit status 0 unless the base URL contains one of the two host
        // fragments. This check comes before any endpoint is built.
        if (!apiBaseUrl.contains("tradebot.example") && !apiBaseUrl.contains("azurewebsites.net")) {
            logger.error("This is not a licensed version!");
            System.exit(0);
        }

        // Each endpoint is the base URL plus a fixed path. For a base B this gives B/authenticate.
        // Locale.US keeps the formatting independent of the machine's default locale.
        authenticateUrl = String.format(Locale.US, "%s/authenticate", apiBaseUrl);
        pingUrl = String.format(Locale.US, "%s/ping", apiBaseUrl);
        timeUrl = String.format(Locale.US, "%s/time", apiBaseUrl);
        configUpdateUrl = String.format(Locale.US, "%s/configuration/update", apiBaseUrl);
        configDeleteUrl = String.format(Locale.US, "%s/configuration/delete", apiBaseUrl);
        configRenameUrl = String.format(Locale.US, "%s/configuration/rename", apiBaseUrl);
        configDataUrl = String.format(Locale.US, "%s/configuration/data", apiBaseUrl);
        configDeleteUrlAlt = String.format(Locale.US, "%s/configuration/delete", apiBaseUrl);
        configPublishUrl = String.format(Locale.US, "%s/configuration/publish", apiBaseUrl);
        publicConfigDataUrl = String.format(Locale.US, "%s/configuration/data", apiBaseUrl);
        publicConfigsUrl = String.format(Locale.US, "%s/account/configurations/public", apiBaseUrl);
        configListUrl = String.format(Locale.US, "%s/account/configurations/list", apiBaseUrl);
        signalsUrl = String.format(Locale.US, "%s/account/signals", apiBaseUrl);
        signalProcessUrl = String.format(Locale.US, "%s/account/signal/process", apiBaseUrl);
        productsListUrl = String.format(Locale.US, "%s/account/products/list", apiBaseUrl);
        exchangeAccountCreateUrl = String.format(Locale.US, "%s/exchange/account/create", apiBaseUrl);
        exchangeAccountAddUrl = String.format(Locale.US, "%s/exchange/account/add", apiBaseUrl);
        exchangePasswordResetUrl = String.format(Locale.US, "%s/exchange/account/password/reset", apiBaseUrl);
    }

    /**
     * Dependencies are not injected yet at this point, so the constructor only reads the version.
     * LicenseException is declared for the Util.getVersion call.
     */
    public ConfigApi() throws LicenseException {
        this.version = Util.getVersion();
    }

    /**
     * Returns empty on success, or else a message for the user. Several failures also raise
     * GlobalState setup flags so that the matching setup step is shown. The checks run in this
     * order: a license is present, the license info has no error, an API key is present, the
     * server can be reached, then the authenticate post. Passing enterprise adds testing=true to
     * the post.
     */
    public Optional<String> validateLicense(boolean enterprise) {
        if (StringUtils.isBlank(appPropertiesUtil.getLicense())) {
            GlobalState.doLicenseSetup = true;
            return Optional.of("Missing license");
        }

        // The fetched license info goes into GlobalState only when it carries no error text.
        LicenseInfo licenseInfo = ptAssistantApi.fetchLicenseInfo(appPropertiesUtil.getLicense(), repositoryService.getGeneralData().getPassword());
        if (StringUtils.isNotBlank(licenseInfo.getError())) {
            return Optional.of(licenseInfo.getError());
        }

        GlobalState.licenseInfo = licenseInfo;

        if (StringUtils.isBlank(appPropertiesUtil.getApiKey())) {
            GlobalState.doApiKeySetup = true;
            return Optional.of("Missing API key");
        }

        // check internet connection
        try {
            // The port follows the scheme: 443 for https and 80 for anything else. The retry after
            // five seconds always uses 443, so an http base is tried on 80 first and then on 443.
            int port = apiBaseUrl.startsWith("https") ? 443 : 80;
            if (!canConnect(new URL(apiBaseUrl).getHost(), port, 10000)) {
                try {
                    // An interrupt during the pause is swallowed and the retry runs at once.
                    TimeUnit.SECONDS.sleep(5);
                } catch (InterruptedException e) {
                }

                if (!canConnect(new URL(apiBaseUrl).getHost(), 443, 10000)) {
                    return Optional.of("We can't reach the TradeBot license server. Check your connection");
                }
            }
        } catch (MalformedURLException e) {
        }

        List<NameValuePair> parameters = baseParams();
        if (enterprise)
            parameters.add(new BasicNameValuePair("testing", "true"));

        // The license is the first argument to every HttpFormClient.post call in this class.
        String response = HttpFormClient.post(appPropertiesUtil.getLicense(), authenticateUrl, parameters);

        // Only the first five characters of the API key reach the log, followed by asterisks.
        DisplayThrottle.debugFormatted(logger, "Key: {} - Exchange {}", StringUtils.left(appPropertiesUtil.getApiKey(), 5) + "***", appPropertiesUtil.getExchange());

        JsonObject json = gson.fromJson(response, JsonObject.class);

        // A "message" field means the server refused. translateLicenseMessage turns it into text
        // and setup flags.
        if (json.has("message")) {
            return translateLicenseMessage(json);
        }

        // The presence of "defaultKey" marks success. All three name lists are cleared and rebuilt
        // from this reply, and "configs" is read without a presence check.
        if (json.has("defaultKey")) {
            GeneralDataEntity generalData = repositoryService.getGeneralData();
            if (generalData != null)
                selectedConfig = generalData.getSelectedConfig();
            availableConfigs.clear();
            publicConfigs.clear();
            myPublicConfigs.clear();

            json.get("configs").getAsJsonArray().forEach(config -> availableConfigs.add(config.getAsString()));

            if (json.has("publicConfigs")) {
                json.get("publicConfigs").getAsJsonArray().forEach(config -> publicConfigs.add(config.getAsString()));
            }

            if (json.has("myPublicConfigs")) {
                json.get("myPublicConfigs").getAsJsonArray().forEach(config -> myPublicConfigs.add(config.getAsString()));
            }

            if (json.has("myProducts")) {
                myProducts = json.get("myProducts").getAsJsonArray();
            }

            // If the stored name is empty or the account has no config by that name, it falls back
            // to "not-found" and asks for config setup.
            if (selectedConfig.isEmpty() || !availableConfigs.contains(selectedConfig)) {
                selectedConfig = "not-found";
                GlobalState.doConfigSetup = true;
            }

            DisplayThrottle.debugFormatted(logger, "selected config {}", selectedConfig);

            if (json.has("isAllowedToPublish")) {
                allowedToPublish = json.get("isAllowedToPublish").getAsBoolean();
            }
            if (json.has("maxConfigsAllowed")) {
                maxConfigsAllowed = json.get("maxConfigsAllowed").getAsInt();
            }
            if (json.has("licenseType")) {
                licenseType = LicenseType.getEnum(json.get("licenseType").getAsString());
            }

            // extraData arrives as a JSON string inside the JSON reply. It is parsed a second time
            // with the floating-point Gson, and only when it is not blank.
            if (json.has("extraData") && StringUtils.isNotBlank(json.get("extraData").getAsString())) {
                extraData = GsonProvider.getGsonFloatingPoint().fromJson(json.get("extraData").getAsString(), JsonObject.class);
            }

            defaultApiKey = json.get("defaultKey").getAsString();

            return Optional.empty();
        }

        // Reached when the reply has neither "message" nor "defaultKey".
        return Optional.of("We were unable to authenticate your license. Try again");
    }

    /**
     * Maps a server message code to user text, and raises setup flags where the user has to redo a
     * step. A message containing a hyphen is first read as "l:<bool>-a:<bool>". For example,
     * "l:true - a:false" trims and strips to true and false, so the API key branch is taken.
     * Boolean.parseBoolean yields false for anything other than "true", so any hyphenated text
     * whose first part is not "l:true" is reported as an invalid license.
     */
    private Optional<String> translateLicenseMessage(JsonObject json) {
        String message = json.get("message").getAsString();
        String[] split = message.split("-");
        if (split.length > 1) {
            boolean licenseTested = Boolean.parseBoolean(split[0].trim().replace("l:", ""));
            boolean apiTested = Boolean.parseBoolean(split[1].trim().replace("a:", ""));
            if (!licenseTested) {
                String msg = "Your license is not valid. Verify that you have typed it correctly";
                GlobalState.doLicenseSetup = true;
                return Optional.of(msg);
            } else if (!apiTested) {
                GlobalState.doApiKeySetup = true;
                String apiKey = appPropertiesUtil.getApiKey();
                // Shows the first and last five characters of the key. substring throws
                // StringIndexOutOfBoundsException for a key shorter than five characters.
                return Optional.of(String.format(Locale.US, "Talk to PT Assistant to activate your API key (%s***%s)", apiKey.substring(0, 5), apiKey.substring(apiKey.length() - 5)));
            }
        }
        if (message.equals("expired")) {
            GlobalState.doLicenseSetup = true;
            return Optional.of("Your license has been disabled");
        }
        if (message.equals("product")) {
            GlobalState.doLicenseSetup = true;
            return Optional.of("Your license has expired");
        }
        if (message.equals("maintenance")) {
            return Optional.of(ApiUtil.getMaintenanceMessage());
        }
        if (message.equals("version_invalid")) {
            return Optional.of("Your license is not valid for this version of TradeBot");
        }
        if (message.equals("version_outdated")) {
            return Optional.of("This version is not current anymore, please update to the latest version");
        }
        if (message.equals("invalid_machine")) {
            return Optional.of("You cannot use this license on this machine or software version. Contact support on Discord");
        }
        if (message.equals("invalid_account")) {
            GlobalState.doExchangeSetup = true;
            GlobalState.invalidAccount = true;
            return Optional.of("You exchange account is too old for this license or you have a referral linked to it. Use another account.");
        }
        if (message.equals("invalid_beta_user")) {
            return Optional.of("You are not a valid beta user");
        }
        // The text after the prefix becomes the message. For example, "no_more_slots: All taken"
        // gives "All taken".
        if (message.startsWith("no_more_slots:")) {
            return Optional.of(message.replace("no_more_slots:", "").trim());
        }
        if (message.startsWith("invalid_exchange:")) {
            GlobalState.doExchangeSetup = true;
            return Optional.of(message.replace("invalid_exchange:", "").trim());
        }
        // An unknown code is passed through to the user unchanged.
        return Optional.of(message);
    }

    /**
     * Rebuilds both public name lists from the server. A reply with "message" leaves the current
     * lists as they were.
     */
    public void refreshPublicConfigs() {
        List<NameValuePair> baseParams = baseParams();
        String response = HttpFormClient.post(appPropertiesUtil.getLicense(), publicConfigsUrl, baseParams);
        JsonObject json = gson.fromJson(response, JsonObject.class);
        if (json.has("message")) {
            return;
        }
        publicConfigs.clear();
        myPublicConfigs.clear();

        if (json.has("publicConfigs")) {
            json.get("publicConfigs").getAsJsonArray().forEach(config -> publicConfigs.add(config.getAsString()));
        }

        if (json.has("myPublicConfigs")) {
            json.get("myPublicConfigs").getAsJsonArray().forEach(config -> myPublicConfigs.add(config.getAsString()));
        }
    }

    /**
     * The list is replaced only when the reply has "availableConfigs". A reply without that key,
     * or with an error, keeps the old names.
     */
    public void refreshAvailableConfigs() {
        List<NameValuePair> baseParams = baseParams();
        String response = HttpFormClient.post(appPropertiesUtil.getLicense(), configListUrl, baseParams);
        JsonObject json = gson.fromJson(response, JsonObject.class);
        if (json.has("message") || json.has("error")) {
            return;
        }
        if (json.has("availableConfigs")) {
            availableConfigs.clear();
            json.get("availableConfigs").getAsJsonArray().forEach(config -> availableConfigs.add(config.getAsString()));
        }
    }

    /**
     * Returns the parsed reply. If parsing throws, it returns an empty JsonObject.
     */
    public JsonObject ping() {
        List<NameValuePair> baseParams = baseParams();
        String response = HttpFormClient.post(appPropertiesUtil.getLicense(), pingUrl, baseParams, false);

        JsonObject json = new JsonObject();
        try {
            json = gson.fromJson(response, JsonObject.class);
        } catch (Exception ignored) {
        }
        return json;
    }

    /**
     * Sends no base parameters. It returns 0 when the reply has no "timestamp" or cannot be
     * parsed, so callers must treat 0 as "unknown".
     */
    public long getServerTime() {
        List<NameValuePair> baseParams = new ArrayList<>();
        String response = HttpFormClient.post(appPropertiesUtil.getLicense(), timeUrl, baseParams, false);
        try {
            JsonObject json = gson.fromJson(response, JsonObject.class);
            if (!json.has("timestamp")) {
                return 0L;
            }
            return json.get("timestamp").getAsLong();
        } catch (Exception ignored) {
        }
        return 0;
    }

    /**
     * Uses the time endpoint only to look at the raw response text. The result is true only if
     * that text contains either bind phrase, ignoring case.
     */
    public boolean isBindError() {
        List<NameValuePair> baseParams = new ArrayList<>();
        String response = HttpFormClient.post(appPropertiesUtil.getLicense(), timeUrl, baseParams, false);

        return StringUtils.containsIgnoreCase(response, "JVM_BIND") || StringUtils.containsIgnoreCase(response, "Bind failed");
    }

    /**
     * Checks that requests can leave through the given local address. It binds a fresh client to
     * that address with 10 second connect, pool and socket timeouts, then pings. The check passes
     * only when the reply has no "error" but does have "maintenance". An unresolvable ip gives the
     * incorrect-address message, and any other exception gives its own message.
     */
    public Optional<String> validateServerAddress(String ip) {
        List<NameValuePair> baseParams = baseParams();
        try {
            RequestConfig requestConfig = RequestConfig
                    .custom()
                    .setLocalAddress(InetAddress.getByName(ip))
                    .setConnectTimeout(10000)
                    .setConnectionRequestTimeout(10000)
                    .setSocketTimeout(10000)
                    .build();
            CloseableHttpClient httpClient = HttpClientBuilder
                    .create()
                    .setDefaultRequestConfig(requestConfig).build();
            String response = HttpFormClient.post(appPropertiesUtil.getLicense(), pingUrl, baseParams, false, httpClient);
            JsonObject json = gson.fromJson(response, JsonObject.class);
            if (json.has("error")) {
                return Optional.of("Something is wrong with your server address. " + json.get("error"));
            } else {
                if (!json.has("maintenance"))
                    return Optional.of("Something is wrong with server your address, Please try again");
            }
        } catch (UnknownHostException e) {
            return Optional.of("Your specified server address " + ip + " is incorrect");
        } catch (Exception e) {
            return Optional.of("Something is wrong with your server address." + e.getMessage());
        }
        return Optional.empty();
    }

    /**
     * Polls the signal endpoint and stores new signals that are still valid and allowed in the
     * shared map from EvmeRoService and in the repository. It then turns unprocessed "ALL" signals
     * into one copy per pair and notifies only for signals that were missing from the previous
     * snapshot. It returns without a request when there are no products or no signal providers.
     */
    public void processSignals() {
        if (getMyProducts().size() == 0) {
            if (runnerHelper.getStrategyReader().isDebugSignals()) {
                // Each debug key is logged at most once per 60 seconds, so turning on signal
                // debugging does not flood the log.
                if (DisplayThrottle.isDisplayDue("Slow debug1", 60))
                    logger.info("No products found");
            }
            return;
        }
        if (getMySignalProviders().size() == 0) {
            if (runnerHelper.getStrategyReader().isDebugSignals()) {
                if (DisplayThrottle.isDisplayDue("Slow debug2", 60))
                    logger.info("No signal providers found");
            }
            return;
        }
        List<NameValuePair> baseParams = baseParams();
        String response = HttpFormClient.post(appPropertiesUtil.getLicense(), signalsUrl, baseParams);
        JsonObject json = gson.fromJson(response, JsonObject.class);
        if (runnerHelper.getStrategyReader().isDebugSignals()) {
            if (DisplayThrottle.isDisplayDue("Slow debug3", 60))
                logger.info("The data {}", response);
        }
        if (json.has("message")) {
            // Server refusals are mapped to text and sent as a throttled "API_ERROR" notification.
            // No signals are processed in that case.
            translateLicenseMessage(json).ifPresent(message -> DisplayThrottle.tryNotifyLogged("API_ERROR", message, 5, logger));
        } else {
            if (json.has("signals")) {
                List<TradeSignalEntity> receivedSignalList = GsonProvider.getGson().fromJson(json.get("signals"), tradeSignalListType);
                List<String> allowedProviders = appPropertiesUtil.getAllowedSignalProviders();
                if (runnerHelper.getStrategyReader().isDebugSignals()) {
                    if (DisplayThrottle.isDisplayDue("Slow debug4", 60))
                        logger.info("enabled providers {}", gson.toJson(allowedProviders));
                }
                // A signal is kept until 300 seconds after its validity ends. One valid until 1000
                // is still accepted at 1300 and is dropped from 1301 on.
                long nowSeconds = Util.getDateTimeSeconds();
                for (TradeSignalEntity signal : receivedSignalList) {
                    // Allow for 5 minute received lag and cut-off at end of validity of signal
                    if (nowSeconds - signal.getValidUntil() > 300L) {
                        continue;
                    }
                    // Without selected providers every signal is accepted
                    if (allowedProviders.size() > 0) {
                        boolean match = false;
                        for (String provider : allowedProviders) {
                            // This is a prefix match on the signal id. Provider "ABC" matches id
                            // "ABC123". Provider names are trimmed but ids are not.
                            if (signal.getId().startsWith(provider.trim())) {
                                match = true;
                                break;
                            }
                        }
                        if (!match) {
                            // not for subscribed selected providerId
                            continue;
                        }
                    }
                    // putIfAbsent keeps the first copy seen for each id, and only a newly added
                    // signal is saved. Repeated polls of the same signal therefore write nothing
                    // more.
                    TradeSignalEntity previousValue = EvmeRoService.getTradeSignals().putIfAbsent(signal.getId(), signal);
                    if (previousValue == null) {
                        repositoryService.saveTradeSignal(signal);
                    }
                }
                if (runnerHelper.getStrategyReader().isDebugSignals()) {
                    if (DisplayThrottle.isDisplayDue("Slow debug5", 60))
                        logger.info("Stored signals {}", gson.toJson(EvmeRoService.getTradeSignals()));
                }
                if (lastSignals != null) {
                    // check here for "ALL" signals
                    List<TradeSignalEntity> tradeSignalList = new ArrayList<>(EvmeRoService.getTradeSignals().values());
                    for (TradeSignalEntity tradeSignal : tradeSignalList) {
                        if (tradeSignal.isProcessed()) {
                            continue;
                        }
                        if (StringUtils.equalsIgnoreCase(tradeSignal.getRawCurrencyPair(), "ALL")) {
                            String activeMarket = EvmeRoService.getActiveMarket();
                            for (String currencyPair : evmeRoService.getAllCurrencyPairs()) {
                                String market = Util.getBaseCurrency(currencyPair);
                                String coin = Util.getCoinCurrency(currencyPair);
                                // Takes every pair whose base currency is the active market,
                                // skipping a pair whose coin is that market. Each copy gets a
                                // random 20 character id, its own pair and skipNotification, so it
                                // is stored but never announced itself.
                                if (market.equalsIgnoreCase(activeMarket) && !coin.equalsIgnoreCase(activeMarket)) {
                                    TradeSignalEntity copy = new TradeSignalEntity(tradeSignal);
                                    copy.setId(RandomStringUtils.randomAlphanumeric(20));
                                    copy.setCurrencyPair(currencyPair);
                                    copy.setSkipNotification(true);
                                    EvmeRoService.getTradeSignals().put(copy.getId(), copy);
                                }
                            }
                        }
                    }

                    // Only send new messages (compare new list with the previous list of signals)
                    for (TradeSignalEntity tradeSignal : EvmeRoService.getTradeSignals().values()) {
                        if (tradeSignal.isSkipNotification()) {
                            continue;
                        }
                        // A signal is relevant to this exchange when it names none, names "-", or
                        // names the active exchange ignoring case.
                        boolean processSignal = (tradeSignal.getExchange() == null
                                || tradeSignal.getExchange().equals("-")
                                || tradeSignal.getExchange().equalsIgnoreCase(EvmeRoService.getActiveExchange().name()));

                        // "ALL" signals pass the market test directly. Other signals need their
                        // pair's base currency to equal the active market.
                        processSignal = processSignal && (StringUtils.equalsIgnoreCase(tradeSignal.getRawCurrencyPair(), "ALL") || Util.getBaseCurrency(tradeSignal.getCurrencyPair()).equalsIgnoreCase(EvmeRoService.getActiveMarket()));
                        // The id is compared ignoring case against the previous snapshot, so each
                        // signal is announced once.
                        processSignal = processSignal && (lastSignals.stream().noneMatch(t -> t.getId().equalsIgnoreCase(tradeSignal.getId())));
                        if (processSignal) {
                            messagingService.sendSignal(NotificationChannel.ALL, tradeSignal);
                        }
                    }
                }
                // The snapshot includes the "ALL" copies, so the next run treats them as already
                // seen.
                lastSignals = new ArrayList<>(EvmeRoService.getTradeSignals().values());
            }
        }
    }

    /**
     * Reports one id as processed to the server. The result is true only when the reply's status
     * is 1, and a missing status counts as failure. A message is logged, but it does not change
     * the result.
     */
    public boolean processSignal(String uniqueId) {
        List<NameValuePair> baseParams = baseParams();
        baseParams.add(new BasicNameValuePair("uniqueIds", uniqueId));
        String response = HttpFormClient.post(appPropertiesUtil.getLicense(), signalProcessUrl, baseParams);
        JsonObject json = gson.fromJson(response, JsonObject.class);
        if (json.has("message")) {
            logger.info("Error while processing signal {} - message: {}", uniqueId, json.get("message"));
        }
        int status = 0;
        if (json.has("status")) {
            status = json.get("status").getAsInt();
        }

        return status == 1;
    }

    /**
     * Replaces myProducts with the reply's array. The two log lines only report problems; the
     * assignment after them still runs.
     */
    public void refreshProducts() {
        List<NameValuePair> baseParams = baseParams();
        String response = HttpFormClient.post(appPropertiesUtil.getLicense(), productsListUrl, baseParams);
        JsonObject json = gson.fromJson(response, JsonObject.class);
        if (json.has("message")) {
            logger.info("Error while fetching products- message: {}", json.get("message"));
        }
        if (!json.has("status") || !json.has("myProducts")) {
            logger.error("An unknown error occured fetching your products");
        }
        myProducts = json.get("myProducts").getAsJsonArray();
    }

    /**
     * Returns empty when the reply has no "message" or cannot be parsed. Otherwise the message
     * goes through translateLicenseMessage and may raise setup flags.
     */
    public Optional<String> addExchangeAccount(String email, String newPassword) {
        List<NameValuePair> baseParams = baseParams();
        baseParams.add(new BasicNameValuePair("email", email));
        baseParams.add(new BasicNameValuePair("passwordHash", newPassword));
        String response = HttpFormClient.post(appPropertiesUtil.getLicense(), exchangeAccountAddUrl, baseParams, false);
        try {
            JsonObject json = gson.fromJson(response, JsonObject.class);
            if (json.has("message")) {
                return translateLicenseMessage(json);
            }
        } catch (Exception e) {
        }
        return Optional.empty();
    }

    /**
     * Works the same way as addExchangeAccount but posts to the create endpoint.
     */
    public Optional<String> createExchangeAccount(String email, String password) {
        List<NameValuePair> baseParams = baseParams();
        baseParams.add(new BasicNameValuePair("email", email));
        baseParams.add(new BasicNameValuePair("passwordHash", password));
        String response = HttpFormClient.post(appPropertiesUtil.getLicense(), exchangeAccountCreateUrl, baseParams, false);
        try {
            JsonObject json = gson.fromJson(response, JsonObject.class);
            if (json.has("message")) {
                return translateLicenseMessage(json);
            }
        } catch (Exception e) {
        }
        return Optional.empty();
    }

    /**
     * Works the same way as addExchangeAccount but posts to the password reset endpoint.
     */
    public Optional<String> resetExchangePassword(String email, String newPassword) {
        List<NameValuePair> baseParams = baseParams();
        baseParams.add(new BasicNameValuePair("email", email));
        baseParams.add(new BasicNameValuePair("passwordHash", newPassword));
        String response = HttpFormClient.post(appPropertiesUtil.getLicense(), exchangePasswordResetUrl, baseParams, false);
        try {
            JsonObject json = gson.fromJson(response, JsonObject.class);
            if (json.has("message")) {
                return translateLicenseMessage(json);
            }
        } catch (Exception e) {
        }
        return Optional.empty();
    }

    /**
     * Turns properties-style lines into a JSON object that keeps line order. Comment and blank
     * lines are stored under counted keys comment-0, comment-1 and so on, so they survive a round
     * trip. Other lines are split at the first '=' and both sides are trimmed. "MARKET = BTC=x"
     * gives key MARKET and value "BTC=x", and a line with no '=' is dropped. A duplicate key
     * returns (false, null) after a throttled notification.
     */
    public Pair<Boolean, JsonObject> parseConfigLines(List<String> lines) {
        JsonObject pairs = new JsonObject();
        int id = 0;
        for (String line : lines) {
            // Also matches a bare "\r" left behind by CRLF input.
            if (line.startsWith("#") || line.equalsIgnoreCase("") || line.isEmpty() || line.equals("\r")) {
                pairs.addProperty("comment-" + id++, line.trim());
                continue;
            }
            // Keeps only the text after a single '#'. "my comment # note" becomes "# note". With
            // two '#' signs, or nothing after the '#', the split length is not 2 and just "#" is
            // stored.
            if (line.contains("comment") && line.contains("#")) {
                String[] commentSplit = line.split("#");
                String comment = commentSplit.length == 2 ? commentSplit[1] : "";
                pairs.addProperty("comment-" + id++, "#" + comment);
                continue;
            }

            String[] split = line.split("=", 2);
            if (split.length < 2) {
                continue;
            }

            // The duplicate check compares the trimmed key case-sensitively. It stops the whole
            // save so that one value cannot silently replace another.
            if (pairs.has(split[0].trim())) {
                String message = split[0].trim() + " is duplicated in your config. Saving cancelled to prevent data loss. ";
                if (DisplayThrottle.tryNotifyLogged("duplicateline", message, 1, logger)) {
                    EvmeRoService.addNotification(message);
                }
                return new ImmutablePair<>(false, null);
            }

            pairs.addProperty(split[0].trim(), split[1].trim());
        }

        return new ImmutablePair<>(true, pairs);
    }

    /**
     * Parses the lines and saves them with validation. It returns false without any request when
     * parsing found a duplicate key.
     */
    public boolean saveConfigLines(String configName, ConfigSection configSection, List<String> lines) throws IOException {
        Pair<Boolean, JsonObject> configJson = parseConfigLines(lines);
        if (!configJson.getKey()) {
            return false;
        }

        return saveConfig(configName, configSection, configJson.getValue(), true);
    }

    /**
     * Uploads one encrypted section, then reads the whole config back to confirm the save and
     * refresh the caches. It returns true only when the server reported status 1 and the read-back
     * passed. It is synchronized so that concurrent saves do not interleave their uploads and
     * cache updates.
     */
    public synchronized boolean saveConfig(String configName, ConfigSection configSection, JsonObject data, boolean validate) throws IOException {
        if (configName.toLowerCase(Locale.ROOT).contains("public-") && !allowedToPublish) {
            String message = "Config not saved. public- is a reserved word";
            EvmeRoService.addNotification(message);
            logger.error(message);
            return false;
        }

        // Existing names are sent unchanged so they still match the server. Only new names are
        // sanitized.
        if (!availableConfigs.contains(configName)) {
            configName = Util.sanitizeSymbol(configName);
        }
        // Validation raises notifications for bad keys, but its returned errors are not checked
        // and the save goes on.
        if (validate) {
            validateConfig(configSection, data);
        }
        if (configSection.equals(ConfigSection.PAIRS)) {
            long marketCount = data.entrySet().stream().filter(m -> m.getKey().toUpperCase(Locale.ROOT).equals("MARKET")).count();
            // A PAIRS section with no MARKET key is accepted only when GlobalState.accountMarket
            // supplies the market.
            if (marketCount == 0 && StringUtils.isBlank(GlobalState.accountMarket)) {
                String commentBad = "Your PAIRS config must have a MARKET property";
                logger.error(commentBad);
                EvmeRoService.addNotification(commentBad);
                return false;
            }

            // Counts keys that contain DCA_ but not DCA_ENABLED. With DCA_ENABLED, DCA_1 and DCA_2
            // the count is 2, and more than five stops the save.
            long dcaCount = data.entrySet().stream().filter(m -> !m.getKey().toUpperCase(Locale.ROOT).contains("DCA_ENABLED")).filter(m -> m.getKey().toUpperCase(Locale.ROOT).contains("DCA_")).count();
            if (dcaCount > 5) {
                String commentBad = "Your PAIRS config contains too many DCA items. Something is wrong";
                logger.error(commentBad);
                EvmeRoService.addNotification(commentBad);
                return false;
            }
        }
        String config = GlobalState.encryptString(gson.toJson(data), appPropertiesUtil.getLicense());
        logger.info("Saving Config: {}", configName);
        List<NameValuePair> baseParams = baseParams();
        baseParams.add(new BasicNameValuePair("config", configName));
        baseParams.add(new BasicNameValuePair("file", configSection.name()));
        baseParams.add(new BasicNameValuePair("data", config));
        String response = HttpFormClient.post(appPropertiesUtil.getLicense(), configUpdateUrl, baseParams);
        JsonObject json = gson.fromJson(response, JsonObject.class);
        int status = 0;
        if (json.has("status")) {
            status = json.get("status").getAsInt();

            if (status == 0) {
                EvmeRoService.addNotification("There was a problem saving your config");
                if (json.has("message")) {
                    logger.error("Received message from api: {}", json.get("message").getAsString());
                    EvmeRoService.addNotification(json.get("message").getAsString());
                }
                return false;
            } else {
                // save backup
                Util.saveUnaccountedIfAbsent("last_config_backup", data.toString());
            }
        }
        DisplayThrottle.debugFormatted(logger, "saving config status {}", status);

        // Reads the config back, because the status alone does not show that the stored sections
        // are complete.
        Optional<JsonObject> configOpt = loadConfig(configName);
        if (!configOpt.isPresent()) {
            return false;
        }
        JsonObject fileData = configOpt.get();
        if (!fileData.has("files")) {
            return false;
        }
        // Fewer than three sections means the stored config is broken. The cached sections of the
        // selected config are uploaded again through saveConfigFiles, whose saveConfigJson path
        // carries the resaving guard.
        if (fileData.get("files").getAsJsonObject().entrySet().size() < 3) {
            logger.info("This config did not save correctly {}. Resaving the old one", configName);
            EvmeRoService.addNotification(String.format(Locale.US, "This config did not save correctly %s. Resaving the old one", configName));
            saveConfigFiles(configName, cachedRawProperties.get(ConfigSection.PAIRS), cachedRawProperties.get(ConfigSection.DCA), cachedRawProperties.get(ConfigSection.INDICATORS), true);
            DisplayThrottle.debugFormatted(logger, "This was the broken config {}", config);
            changedDontRead = false;
            return false;
        }

        // Caches are updated in place only when the saved config is the selected one, compared
        // ignoring case. For other configs, throwaway maps absorb the data, so only
        // configLastModified and cacheExpiry change.
        Map<ConfigSection, CaseInsensitiveProperties> cacheProps = new ConcurrentHashMap<>();
        Map<ConfigSection, JsonObject> cacheRawProps = new ConcurrentHashMap<>();
        if (configName.equalsIgnoreCase(selectedConfig)) {
            cacheProps = cachedProperties;
            cacheRawProps = cachedRawProperties;
        }
        if (!populateCache(configName, configSection, configOpt, cacheProps, cacheRawProps)) {
            return false;
        }

        if (validate)
            changedDontRead = true;
        return status == 1;
    }

    /**
     * Each section is encrypted on its own and uploaded in one request. Gson writes a null section
     * as "null", which populateCache later reads back as an empty object.
     */
    public Optional<String> saveConfigFiles(String configName, JsonObject pairs, JsonObject dca, JsonObject indicators, boolean test) throws IOException {
        JsonObject allFiles = new JsonObject();
        allFiles.addProperty(ConfigSection.PAIRS.name(), GlobalState.encryptString(GsonProvider.getGson().toJson(pairs), appPropertiesUtil.getLicense()));
        allFiles.addProperty(ConfigSection.DCA.name(), GlobalState.encryptString(GsonProvider.getGson().toJson(dca), appPropertiesUtil.getLicense()));
        allFiles.addProperty(ConfigSection.INDICATORS.name(), GlobalState.encryptString(GsonProvider.getGson().toJson(indicators), appPropertiesUtil.getLicense()));

        return saveConfigJson(configName, allFiles, test);
    }

    /**
     * Uploads all sections at once to the "/all" endpoint. It returns empty on success or the
     * first problem message. A reply without "status" passes the upload step but fails at the end.
     */
    public Optional<String> saveConfigJson(String configName, JsonObject allFiles, boolean test) throws IOException {
        if (!availableConfigs.contains(configName)) {
            configName = Util.sanitizeSymbol(configName);
        }

        String config = gson.toJson(allFiles);
        List<NameValuePair> baseParams = baseParams();
        baseParams.add(new BasicNameValuePair("config", configName));
        baseParams.add(new BasicNameValuePair("data", config));
        String response = HttpFormClient.post(appPropertiesUtil.getLicense(), configUpdateUrl + "/all", baseParams);
        JsonObject json = gson.fromJson(response, JsonObject.class);
        int status = 0;
        if (json.has("status")) {
            status = json.get("status").getAsInt();

            if (status == 0) {
                EvmeRoService.addNotification("There was a problem saving your config");
                if (json.has("message")) {
                    logger.error("Received message from api: " + json.get("message").getAsString());
                    EvmeRoService.addNotification(json.get("message").getAsString());
                }
                return Optional.of(json.has("message") ? json.get("message").getAsString() : "There was a problem saving your config");
            }
        }
        DisplayThrottle.debugFormatted(logger, "saving all config status {}", status);

        Optional<JsonObject> configOpt = loadConfig(configName);
        if (!configOpt.isPresent()) {
            return Optional.of("Something went wrong getting your config");
        }
        JsonObject fileData = configOpt.get();
        if (!fileData.has("files")) {
            return Optional.of("Something went wrong getting your config");
        }
        if (fileData.get("files").getAsJsonObject().entrySet().size() < 3) {
            logger.info("This config did not save correctly {}. Resaving the old one", configName);
            EvmeRoService.addNotification(String.format(Locale.US, "This config did not save correctly %s. Resaving the old one", configName));
            // The replacement upload uses the cached raw sections of the selected config, even
            // when another config was being saved. It is made once: its own read-back does not
            // upload again.
            if (!resaving) {
                resaving = true;
                try {
                    saveConfigFiles(configName, cachedRawProperties.get(ConfigSection.PAIRS), cachedRawProperties.get(ConfigSection.DCA), cachedRawProperties.get(ConfigSection.INDICATORS), test);
                } finally {
                    resaving = false;
                }
            }
            DisplayThrottle.debugFormatted(logger, "This was the broken config {}", config);
            return Optional.of(String.format(Locale.US, "This config did not save correctly %s. Resaving the old one", configName));
        }

        // The same rule as in saveConfig applies: only the selected config writes the shared
        // caches.
        Map<ConfigSection, CaseInsensitiveProperties> cacheProps = new ConcurrentHashMap<>();
        Map<ConfigSection, JsonObject> cacheRawProps = new ConcurrentHashMap<>();
        if (configName.equalsIgnoreCase(selectedConfig)) {
            cacheProps = cachedProperties;
            cacheRawProps = cachedRawProperties;
        }
        // Each populateCache call processes every section but sets the reload deadline for only
        // its own section, so all three calls are needed.
        if (!populateCache(configName, ConfigSection.PAIRS, configOpt, cacheProps, cacheRawProps)) {
            return Optional.of("Something went wrong getting");
        }
        if (!populateCache(configName, ConfigSection.DCA, configOpt, cacheProps, cacheRawProps)) {
            return Optional.of("Something went wrong getting");
        }
        if (!populateCache(configName, ConfigSection.INDICATORS, configOpt, cacheProps, cacheRawProps)) {
            return Optional.of("Something went wrong getting");
        }

        // When test is true, a successful upload raises changedDontRead.
        if (test)
            changedDontRead = true;
        return status == 1 ? Optional.empty() : Optional.of("Something went wrong getting");
    }

    /**
     * With forTab, the config is always fetched into throwaway maps, leaving the shared cache
     * alone. Otherwise the shared cache is used and refetched when the section is missing or past
     * its deadline. An absent deadline defaults to now, and isAfter(now) is false, so it counts as
     * expired. A deadline of 12:00:05 serves the cache at 12:00:03 and reloads at 12:00:05. In
     * maintenance mode it returns the cached value, possibly null, without fetching.
     */
    public CaseInsensitiveProperties getProperties(String configName, ConfigSection configSection, boolean forTab) throws UnsupportedOperationException {
        Map<ConfigSection, CaseInsensitiveProperties> cacheProps = new ConcurrentHashMap<>();
        Map<ConfigSection, JsonObject> cacheRawProps = new ConcurrentHashMap<>();
        if (!forTab) {
            cacheProps = cachedProperties;
            cacheRawProps = cachedRawProperties;
        }

        if (ApiUtil.isMaintenanceMode()) {
            return cacheProps.get(configSection);
        }

        if (forTab ||
                cacheProps.get(configSection) == null ||
                !cacheExpiry.getOrDefault(configSection, Util.getDateTime()).isAfter(Util.getDateTime())) {
            Optional<JsonObject> config = loadConfig(configName);
            if (!config.isPresent()) {
                // When the load fails, the stale cached value is returned. With forTab the map is
                // empty, so the result is null.
                return cacheProps.get(configSection);
            }
            if (!populateCache(configName, configSection, config, cacheProps, cacheRawProps)) {
                return null;
            }
        }

        return cacheProps.get(configSection);
    }

    /**
     * Decrypts each section of a loaded config into both maps. The key is the upper-cased section
     * name passed to ConfigSection.valueOf, which throws for a name that is not a constant. A
     * value that fails to decrypt is taken as a plain JSON object, and if that also fails the
     * section is skipped with a log line. Decrypted text "null" becomes an empty object.
     */
    private boolean populateCache(String configName, ConfigSection configSection
            , Optional<JsonObject> configOpt
            , Map<ConfigSection, CaseInsensitiveProperties> cacheProps
            , Map<ConfigSection, JsonObject> cacheRawProps) {
        if (!configOpt.isPresent()) {
            return false;
        }
        JsonObject fileData = configOpt.get();
        if (!fileData.has("files")) {
            return false;
        }
        JsonObject files = fileData.get("files").getAsJsonObject();
        // A config with fewer than three sections counts as broken. If it is the selected one,
        // selectConfig("not-found") stores that choice and asks for setup.
        if (files.entrySet().size() < 3) {
            String message = String.format(Locale.US, "This config %s is broken. Please import or select another one", configName);
            if (StringUtils.equals(configName, selectedConfig)) {
                GlobalState.doConfigSetup = true;
                selectConfig("not-found");
            }
            if (DisplayThrottle.tryNotifyLogged(configName, message, 5, logger)) {
                EvmeRoService.addNotification(message);
            }
            return false;
        }
        files.entrySet().forEach(fileDataElement -> {
            JsonObject file = null;
            try {
                String json = GlobalState.decryptString(fileDataElement.getValue().getAsString(), appPropertiesUtil.getLicense());
                if (json.equalsIgnoreCase("null")) {
                    file = new JsonObject();
                } else {
                    file = gson.fromJson(json, JsonObject.class);
                }
            } catch (Exception e) {
                try {
                    file = fileDataElement.getValue().getAsJsonObject();
                } catch (Exception ignored) {
                    logger.info("We are not able to load your config {}", configName);
                    // return inside forEach only skips this section. The remaining sections are
                    // still cached.
                    return;
                }
            }
            if (file == null) {
                return;
            }

            cacheProps.put(ConfigSection.valueOf(fileDataElement.getKey().toUpperCase(Locale.ROOT)), Util.jsonToPropertyMap(file));
            cacheRawProps.put(ConfigSection.valueOf(fileDataElement.getKey().toUpperCase(Locale.ROOT)), file);
        });
        configLastModified.put(configName, fileData.get("lastModified").getAsLong());
        // Sets the deadline for the requested section only, five seconds ahead. Other sections
        // written in the same call keep their old deadlines.
        cacheExpiry.put(configSection, Util.getDateTime().plusSeconds(5L));
        return true;
    }

    /**
     * Any name containing "public-", case-sensitive here, goes to the public data endpoint.
     */
    public Optional<JsonObject> loadConfig(String configName) {
        if (configName.contains("public-")) {
            return fetchConfig(publicConfigDataUrl, configName);
        } else {
            return fetchConfig(configDataUrl, configName);
        }
    }

    /**
     * Returns empty only for a 404, given either as status 0 with message "404" or as error "404".
     * Other failures are logged and the reply is still returned, and callers reject it because it
     * has no "files". A 404 on the selected config also deselects it and adds a hint to refresh
     * the browser.
     */
    private Optional<JsonObject> fetchConfig(String url, String configName) {
        List<NameValuePair> baseParams = baseParams();
        baseParams.add(new BasicNameValuePair("config", configName));
        String response = HttpFormClient.post(appPropertiesUtil.getLicense(), url, baseParams);
        JsonObject json = gson.fromJson(response, JsonObject.class);
        if (json.has("status") && json.get("status").getAsInt() == 0) {
            if (json.has("message") && json.get("message").getAsString().equals("404")) {
                String message = String.format(Locale.US, "We could not find your config %s", configName);
                if (StringUtils.equals(configName, selectedConfig)) {
                    GlobalState.doConfigSetup = true;
                    selectConfig("not-found");
                    message = String.format(Locale.US, "%s, please refresh your browser", message);
                }
                // Notifications are throttled per config name at 5, the same setting populateCache
                // uses.
                DisplayThrottle.tryNotifyLogged(configName, message, 5, logger);
                return Optional.empty();
            }
            logger.error("Config could not be loaded from the rest api. Received message: {}", json.has("message") ? json.get("message").getAsString() : "");
        } else if (json.has("error")) {
            if (json.get("error").getAsString().equals("404")) {
                String message = String.format(Locale.US, "We could not find your config %s", configName);
                if (StringUtils.equals(configName, selectedConfig)) {
                    GlobalState.doConfigSetup = true;
                    selectConfig("not-found");
                    message = String.format(Locale.US, "%s, please refresh your browser", message);
                }
                DisplayThrottle.tryNotifyLogged(configName, message, 5, logger);
                return Optional.empty();
            }
            logger.error("Config could not be loaded from the rest api. Received message: {}", json.get("error").getAsString());
        }
        return Optional.of(json);
    }

    /**
     * Syncs the local configs first, then stores the choice in general data before updating the
     * static field and raising changed. Passing "not-found" stores that value too.
     */
    public void selectConfig(String selectedConfig) {
        localConfigService.syncLocalConfigs(null);

        GeneralDataEntity generalData = repositoryService.getGeneralData();
        generalData.setSelectedConfig(selectedConfig);
        repositoryService.saveGeneralData(generalData);

        // The parameter has the same name as the static field, so the assignment names the class.
        ConfigApi.selectedConfig = selectedConfig;
        this.changed = true;
    }

    public boolean isChanged() {
        return changed;
    }

    public boolean isChangedDontRead() {
        return changedDontRead;
    }

    public static String getSelectedConfig() {
        return selectedConfig == null ? "" : selectedConfig;
    }

    public String getDefaultApiKey() {
        return defaultApiKey;
    }

    /**
     * Sets only the static field. Unlike selectConfig, nothing is stored and changed is not
     * raised.
     */
    public static void setSelectedConfig(String selectedConfig) {
        ConfigApi.selectedConfig = selectedConfig;
    }

    public boolean deleteConfig(String configName) {
        return sendConfigRequest(configDeleteUrl, configName);
    }

    /**
     * Only status 0 counts as failure. A reply without status succeeds, after which the name is
     * removed locally and changed is raised.
     */
    private boolean sendConfigRequest(String url, String configName) {
        List<NameValuePair> baseParams = baseParams();
        baseParams.add(new BasicNameValuePair("config", configName));
        String response = HttpFormClient.post(appPropertiesUtil.getLicense(), url, baseParams);
        JsonObject json = gson.fromJson(response, JsonObject.class);
        DisplayThrottle.debugFormatted(logger, "Delete returned: " + json);
        if (json.has("status") && json.get("status").getAsInt() == 0) {
            logger.error("Config could not be deleted. Received message: {}", json.has("message") ? json.get("message").getAsString() : "");
            return false;
        }
        availableConfigs.remove(configName);
        this.changed = true;
        return true;
    }

    /**
     * Sanitizes the new name first, then refuses without a request when that name already exists
     * locally.
     */
    public boolean renameConfig(String oldConfigName, String newConfigName) {
        newConfigName = Util.sanitizeSymbol(newConfigName);
        if (availableConfigs.contains(newConfigName))
            return false;
        return sendRenameRequest(configRenameUrl, oldConfigName, newConfigName);
    }

    /**
     * Fails on status 0 or on an "error" field. On success it swaps the name in availableConfigs,
     * adding the new name at the end.
     */
    private boolean sendRenameRequest(String url, String oldConfigName, String newConfigName) {
        List<NameValuePair> baseParams = baseParams();
        baseParams.add(new BasicNameValuePair("config", oldConfigName));
        baseParams.add(new BasicNameValuePair("newName", newConfigName));
        String response = HttpFormClient.post(appPropertiesUtil.getLicense(), url, baseParams);
        JsonObject json = gson.fromJson(response, JsonObject.class);
        DisplayThrottle.debugFormatted(logger, "Rename returned: " + json);
        if (json.has("status") && json.get("status").getAsInt() == 0) {
            logger.error("Config could not be renamed. Received message: {}", json.has("message") ? json.get("message").getAsString() : "");
            return false;
        }
        if (json.has("error")) {
            logger.error("Config could not be renamed. Received message: {}", json.get("error").getAsString());
            return false;
        }
        availableConfigs.remove(oldConfigName);
        availableConfigs.add(newConfigName);
        this.changed = true;
        return true;
    }

    /**
     * Publishes under the config's own name, which publishConfigAs sanitizes.
     */
    public boolean publishConfig(String configName) {
        return publishConfigAs(configName, configName);
    }

    /**
     * Decrypts each section to a plain JSON object, keyed by the upper-cased name, and posts it
     * under the sanitized new name. Uploads elsewhere send encrypted strings instead. Public name
     * lists are replaced only when the reply includes them, and changed is raised even when
     * publishing fails.
     */
    public boolean publishConfigAs(String configName, String newConfigName) {
        newConfigName = Util.sanitizeSymbol(newConfigName);
        Optional<JsonObject> configOpt = loadConfig(configName);
        if (!configOpt.isPresent()) {
            return false;
        }
        JsonObject fileData = configOpt.get();
        if (!fileData.has("files")) {
            return false;
        }
        JsonObject allFiles = new JsonObject();
        fileData.get("files").getAsJsonObject().entrySet().forEach(config -> {
            JsonObject file = null;
            try {
                String json = GlobalState.decryptString(config.getValue().getAsString(), appPropertiesUtil.getLicense());
                file = gson.fromJson(json, JsonObject.class);
            } catch (Exception e) {
                file = config.getValue().getAsJsonObject();
            }

            allFiles.add(config.getKey().toUpperCase(Locale.ROOT), file);
        });

        List<NameValuePair> baseParams = baseParams();
        baseParams.add(new BasicNameValuePair("config", newConfigName));
        baseParams.add(new BasicNameValuePair("data", GsonProvider.getGson().toJson(allFiles)));
        String response = HttpFormClient.post(appPropertiesUtil.getLicense(), configPublishUrl, baseParams);
        JsonObject json = gson.fromJson(response, JsonObject.class);
        int status = 0;
        if (json.has("status")) {
            status = json.get("status").getAsInt();
            if (status == 0) {
                EvmeRoService.addNotification("There was a problem publishing your config");
            }
        }
        DisplayThrottle.debugFormatted(logger, "publish config status {}", status);

        if (json.has("message")) {
            logger.error("Received message from api: " + json.get("message").getAsString());
        }

        if (json.has("publicConfigs")) {
            publicConfigs.clear();
            json.get("publicConfigs").getAsJsonArray().forEach(config -> publicConfigs.add(config.getAsString()));
        }

        if (json.has("myPublicConfigs")) {
            myPublicConfigs.clear();
            json.get("myPublicConfigs").getAsJsonArray().forEach(config -> myPublicConfigs.add(config.getAsString()));
        }

        // Holds "-V" plus the server version. Version 3 logs "public-NAME-V3", and with no version
        // the suffix is just "-V".
        String versionString = "-V";
        if (json.has("version")) {
            versionString += json.get("version").getAsString();
        }
        if (status == 1) {
            logger.info(String.format(Locale.US, "Config published successfully %s%s%s", "public-", newConfigName, versionString));
        }

        this.changed = true;

        return status == 1;
    }

    /**
     * Copies a config to a new name: each section is decrypted, encrypted again as a string and
     * saved together. test is true, so a successful copy raises changedDontRead.
     */
    public Optional<String> uploadConfig(String configName, String newConfigName) throws IOException {
        Optional<JsonObject> configOpt = loadConfig(configName);
        if (!configOpt.isPresent()) {
            return Optional.of("Something went wrong getting");
        }
        JsonObject fileData = configOpt.get();
        if (!fileData.has("files")) {
            return Optional.of("Something went wrong getting your config");
        }
        JsonObject allFiles = new JsonObject();
        fileData.get("files").getAsJsonObject().entrySet().forEach(config -> {
            JsonObject file = null;
            try {
                String json = GlobalState.decryptString(config.getValue().getAsString(), appPropertiesUtil.getLicense());
                file = gson.fromJson(json, JsonObject.class);
            } catch (Exception e) {
                file = config.getValue().getAsJsonObject();
            }

            allFiles.addProperty(config.getKey().toUpperCase(Locale.ROOT), GlobalState.encryptString(GsonProvider.getGson().toJson(file), appPropertiesUtil.getLicense()));
        });

        return saveConfigJson(newConfigName, allFiles, true);
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public void setChangedDontRead(boolean changedDontRead) {
        this.changedDontRead = changedDontRead;
    }

    /**
     * Opens a TCP connection and closes it through try-with-resources. The result is true when the
     * connection completes within timeout milliseconds. An unresolvable host or a refused
     * connection throws IOException, which gives false.
     */
    public static boolean canConnect(String host, int port, int timeout) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), timeout);
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Sends the same request as deleteConfig through the alternate URL, with the same local
     * removal and changed flag.
     */
    public boolean isConfigDeleteUrlAltCalled(String configName) {
        return sendConfigRequest(configDeleteUrlAlt, configName);
    }

    /**
     * Starts with a NONE entry and then adds one entry for each SIGNAL product, with digits
     * removed from its name, so "Alpha2" becomes "Alpha". The enabled flag is an exact match
     * against the allowed providers list. If nothing was added beyond NONE the set is cleared,
     * which makes processSignals return early.
     */
    public Set<SignalProvider> getMySignalProviders() {
        Set<SignalProvider> providers = new LinkedHashSet<>();
        List<String> allowedProviders = appPropertiesUtil.getAllowedSignalProviders();
        providers.add(new SignalProvider("NONE", allowedProviders.contains("NONE")));
        for (JsonElement jsonProductElement : getMyProducts()) {
            JsonObject jsonProduct = jsonProductElement.getAsJsonObject();
            if (!jsonProduct.get("type").getAsString().equalsIgnoreCase("SIGNAL"))
                continue;
            String provider = jsonProduct.get("name").getAsString().replaceAll("[0-9]", "");
            providers.add(new SignalProvider(provider, allowedProviders.contains(provider)));
        }
        if (providers.size() == 1) {
            providers.clear();
        }
        return providers;
    }

    /**
     * True only for the four listed license types, so UNKNOWN gives false.
     */
    public static boolean isFullVersion() {
        return getLicenseType().equals(LicenseType.PRO)
                || getLicenseType().equals(LicenseType.ADVANCED)
                || getLicenseType().equals(LicenseType.PAPER)
                || getLicenseType().equals(LicenseType.PTEXCHANGE);
    }

    /**
     * Builds a new mutable list on each call so callers can append their own fields. The day, week
     * and month volumes each add two stats and are sent as "<volume>-<market>"; 12.5 on BTC gives
     * "12.5-BTC". testMode is true when any of the three test flags is set.
     */
    private List<NameValuePair> baseParams() {
        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("uid", evmeRoService.getUID()));
        parameters.add(new BasicNameValuePair("license", appPropertiesUtil.getLicense()));
        parameters.add(new BasicNameValuePair("apiKey", appPropertiesUtil.getApiKey()));
        parameters.add(new BasicNameValuePair("exchange", appPropertiesUtil.getExchange()));
        parameters.add(new BasicNameValuePair("version", version));
        parameters.add(new BasicNameValuePair("userQualifies", Boolean.toString(evmeRoService.getUserQualifies())));
        parameters.add(new BasicNameValuePair("testMode", Boolean.toString(appPropertiesUtil.isTestMode() || EvmeRoService.isTestMode() || appPropertiesUtil.isTestNet())));

        double volumeToday = GlobalState.volumeStatsToday.getVolume() + GlobalState.buyVolumeStatsToday.getVolume();
        double volumeWeek = GlobalState.volumeStatsWeek.getVolume() + GlobalState.buyVolumeStatsWeek.getVolume();
        double volumeMonth = GlobalState.volumeStatsThisMonth.getVolume() + GlobalState.buyVolumeStatsMonth.getVolume();
        parameters.add(new BasicNameValuePair("dv", volumeToday + "-" + GlobalState.activeMarket));
        parameters.add(new BasicNameValuePair("wv", volumeWeek + "-" + GlobalState.activeMarket));
        parameters.add(new BasicNameValuePair("mv", volumeMonth + "-" + GlobalState.activeMarket));

        return parameters;
    }

    /**
     * Writes the shared cache without uploading anything. The raw cache and the deadlines are not
     * touched.
     */
    public void cacheProperties(JsonObject pairs, JsonObject dca, JsonObject indicators) {
        getCachedProperties().put(ConfigSection.PAIRS, Util.jsonToPropertyMap(pairs));
        getCachedProperties().put(ConfigSection.DCA, Util.jsonToPropertyMap(dca));
        getCachedProperties().put(ConfigSection.INDICATORS, Util.jsonToPropertyMap(indicators));
        changedDontRead = true;
    }

    /**
     * Works like cacheProperties for a single section.
     */
    public void cacheProperty(ConfigSection section, JsonObject data) {
        getCachedProperties().put(section, Util.jsonToPropertyMap(data));
        changedDontRead = true;
    }

    /**
     * Returns an object that maps each bad key, upper-cased, to its message, and also notifies for
     * each one. INDICATORS are not checked. Keys containing "comment" are skipped. In the DCA
     * section a key without "DCA" is reported and not checked further.
     */
    public JsonObject validateConfig(ConfigSection configSection, JsonObject configObject) {
        if (configSection.equals(ConfigSection.INDICATORS)) {
            return new JsonObject();
        }

        logger.info("Validating config");
        JsonObject errors = new JsonObject();
        Set<String> keys = configObject.keySet();
        keys.stream()
                .filter(key -> !key.contains("comment"))
                .forEach(key -> {
                    boolean dontMatch = true;
                    boolean shouldReturn = false;
                    String keyUpper = key.toUpperCase(Locale.ROOT);
                    if (configSection.equals(ConfigSection.DCA) && !keyUpper.contains("DCA")) {
                        EvmeRoService.addNotification(key + " missing _DCA");
                        logger.info("{} missing _DCA", key);
                        errors.addProperty(keyUpper, key + " missing _DCA");
                        shouldReturn = true;
                    }
                    if (!shouldReturn) {
                        for (ConfigKey configKey : ConfigKey.values()) {
                            // A ConfigKey is tried when its name appears in the key or it allows X
                            // replacement. A DCA_ key outside the DCA section is compared only
                            // with DCA_ ConfigKeys. The pattern depends on the section and on
                            // whether the key contains DEFAULT_, and it must match the whole key.
                            if ((keyUpper.contains(configKey.name()) || configKey.isReplaceXWithLetters() || configKey.isReplaceXWithNumbers())
                                    && (configSection.equals(ConfigSection.DCA) || configKey.name().contains("DCA_") || !keyUpper.contains("DCA_"))
                                    && configKey.buildPattern(configSection, StringUtils.containsIgnoreCase(keyUpper, "DEFAULT_")).matcher(keyUpper).matches()) {
                                dontMatch = false;
                                break;
                            }
                        }
                    }
                    if (dontMatch && !shouldReturn) {
                        EvmeRoService.addNotification("Incorrect property " + key);
                        logger.info("Incorrect property {}", key);
                        errors.addProperty(keyUpper, "Incorrect property " + key);
                    }
                });

        logger.info("Validation finished");
        return errors;
    }

    public static boolean isAllowedToPublish() {
        return allowedToPublish;
    }

    public static int getMaxConfigsAllowed() {
        return maxConfigsAllowed;
    }

    /**
     * These getters return the live lists, so callers see later refreshes and any change they make
     * is shared.
     */
    public static List<String> getAvailableConfigs() {
        return availableConfigs;
    }

    public static List<String> getPublicConfigs() {
        return publicConfigs;
    }

    public static List<String> getMyPublicConfigs() {
        return myPublicConfigs;
    }

    /**
     * Returns the current array. refreshProducts replaces it, so a reference held earlier keeps
     * the old products.
     */
    public static JsonArray getMyProducts() {
        return myProducts;
    }

    public static LicenseType getLicenseType() {
        return licenseType;
    }

    public static JsonObject getExtraData() {
        return extraData;
    }

    public String getApiBaseUrl() {
        return apiBaseUrl;
    }

    /**
     * The endpoints built by init keep the old base.
     */
    public void setApiBaseUrl(String apiBaseUrl) {
        this.apiBaseUrl = apiBaseUrl;
    }

    /**
     * Returns the live shared map, which the save and load paths keep rewriting.
     */
    public static Map<ConfigSection, CaseInsensitiveProperties> getCachedProperties() {
        return cachedProperties;
    }

    public static Map<String, Long> getConfigLastModified() {
        return configLastModified;
    }
}
