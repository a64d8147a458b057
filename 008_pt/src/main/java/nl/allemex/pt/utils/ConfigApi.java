/*
 * Talks to a remote license and configuration service through form-encoded POSTs and keeps the
 * results in static state that the rest of the program reads. init builds every endpoint URL from
 * the base URL, so it must run before any request; authenticate then loads the account's config
 * names, flags, setting keys and default key. Config sections (PAIRS, DCA, INDICATORS) are fetched
 * through fetchConfig and requestConfig, decrypted with the license in loadConfig and cached in
 * the static maps for five seconds, tracked by the per-instance cacheExpiry map. Saves post
 * encrypted data, refetch the config and reload it into the shared cache only when it is the
 * selected one. Trade signals are merged into the map held by EvmeRoService, and new ones for the
 * active exchange and market are announced.
 */
package nl.allemex.pt.utils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.evmero.data.dto.generic.CompleteBalance;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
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

import nl.allemex.pt.errors.LicenseException;
import nl.allemex.pt.bot.strategy.helper.indicatorparams.SettingKey;
import nl.allemex.pt.entities.GeneralDataEntity;
import nl.allemex.pt.models.SignalProvider;
import nl.allemex.pt.models.TradeSignal;
import nl.allemex.pt.services.DiscordService;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.services.TelegramService;
import nl.allemex.pt.services.data.RepositoryService;
import nl.allemex.pt.utils.config.ConfigSection;
import nl.allemex.pt.utils.http.LicensedHttp;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Every static field below is shared process-wide, so a second instance reads and overwrites the
 * same config lists, flags and caches. The endpoint URLs, cacheExpiry, changed, configUpdated and
 * knownSignals belong to each instance.
 */
@Component
public class ConfigApi {
    private static final Logger logger = LogManager.getLogger(ConfigApi.class);

    /**
     * Name of the active config; authenticate, loadConfig and requestConfig can set it to the
     * sentinel "not-found". The save methods compare against it ignoring case to decide whether
     * the shared cache is refreshed.
     */
    private static String selectedConfig = null;
    /**
     * This flag and maxConfigsAllowed keep their defaults until an authenticate reply carries
     * isAllowedToPublish or maxConfigsAllowed. A later reply that lacks the key leaves the earlier
     * value in place.
     */
    private static boolean allowedToPublish = false;
    private static int maxConfigsAllowed = 5;
    /**
     * These three lists are cleared and refilled in place and never reassigned, so a reference
     * obtained from a getter keeps tracking later refreshes.
     */
    private static List<String> availableConfigs = new ArrayList<>();
    private static List<String> publicConfigs = new ArrayList<>();
    private static List<String> myPublicConfigs = new ArrayList<>();
    /**
     * Replaced by a new array rather than refilled when authenticate sees myProducts, so a caller
     * holding the old array keeps its old contents.
     */
    private static JsonArray myProducts = new JsonArray();
    /**
     * Stays UNKNOWN until an authenticate reply includes licenseType.
     */
    private static String licenseType = "UNKNOWN";

    /**
     * Read from server.config_base_url, with the value after the colon used when the property is
     * unset. init checks it and derives every endpoint from it, so changing it through
     * setApiBaseUrl after init only affects the reachability probe in authenticate.
     */
    @Value("${server.config_base_url:https://api.tradewind.example/api}")
    private String apiBaseUrl;

    /**
     * Endpoint URLs are built by init. deleteConfigUrl and publicConfigDataUrl start out equal to
     * deleteUrl and configDataUrl but are left out of the offline rewrite, so they keep the online
     * path.
     */
    private String authenticateUrl;
    private String configDataUrl;
    private String updateUrl;
    private String deleteUrl;
    private String publishUrl;
    private String deleteConfigUrl;
    private String publicConfigDataUrl;
    private String publicConfigsUrl;
    private String signalsUrl;
    private String signalProcessUrl;
    private String pingUrl;
    /**
     * Taken from the defaultKey field of the authenticate reply; null until the first successful
     * authenticate.
     */
    private String defaultApiKey;
    /**
     * Fixed in the constructor and sent as the version parameter on most requests.
     */
    private final String version;

    /**
     * changed is raised by selectConfig, deletes and publishes; configUpdated is raised by
     * successful saves. They are lowered only through setChanged and setChangedDontRead, or by the
     * incomplete-save branch of saveConfigFile.
     */
    private boolean changed = false;
    private boolean configUpdated = false;

    /**
     * Expiry time per section, stamped by loadConfig at now plus five seconds. It is per instance
     * and is stamped even when loadConfig filled throwaway maps instead of the shared ones.
     */
    private Map<ConfigSection, LocalDateTime> cacheExpiry = new HashMap<>();
    /**
     * Parsed and raw JSON forms of each section, keyed the same way. getConfig without noCache and
     * saves of the selected config write here, and the raw map is what an incomplete save
     * re-uploads.
     */
    private static Map<ConfigSection, CachedConfig> cachedProperties = new ConcurrentHashMap<>();
    private static Map<ConfigSection, JsonObject> cachedRawProperties = new ConcurrentHashMap<>();

    private final Gson gson = GsonUtil.createGson();

    /**
     * Gson target type used to decode the signals array into a list of TradeSignal.
     */
    private static Type tradeSignalListType = new TypeToken<List<TradeSignal>>() {}.getType();
    /**
     * Server timestamp from the last authenticate reply that carried one; 0 before that.
     */
    private long timestamp = 0;

    @Autowired
    private RepositoryService repositoryService;

    @Autowired
    private TelegramService telegramService;

    @Autowired
    private DiscordService discordService;

    @Autowired
    private AppPropertiesUtil appPropertiesUtil;

    @Autowired
    private EvmeRoService evmeRoService;

    /**
     * Signals seen as of the previous fetchSignals call; null until the first call, which fills it
     * without sending any announcement.
     */
    private List<TradeSignal> knownSignals;

    /**
     * The version is read once here. The constructor declares LicenseException, so creating the
     * bean propagates it if it is thrown.
     */
    public ConfigApi() throws LicenseException {
        this.version = Util.getVersion();
    }

    /**
     * Runs after injection because it needs apiBaseUrl and appPropertiesUtil. Every URL field used
     * by the request methods stays null until this has run.
     */
    @PostConstruct
    public void init() {
        final String copyright = "Copyright 2017-2019, Tradewind Labs, All rights reserved." +
                "If you are seeing this code without permission, you are in violation of Copyright laws." +
                "If you modify this code in anyway we WILL take legal action.";

        if (logger.isTraceEnabled()) {
            logger.trace(copyright);
        }

        // Ends the whole process with exit status 0 when the base URL contains neither accepted
        // host fragment, before any URL is built.
        if (!apiBaseUrl.contains("tradewind.example") && !apiBaseUrl.contains("azurewebsites.net")) {
            logger.error("This is not a licensed version!");
            System.exit(0);
        }

        this.authenticateUrl = String.format("%s/authenticate", this.apiBaseUrl);
        this.pingUrl = String.format("%s/ping", this.apiBaseUrl);
        this.updateUrl = String.format("%s/configuration/update", this.apiBaseUrl);
        this.deleteUrl = String.format("%s/configuration/delete", this.apiBaseUrl);
        this.configDataUrl = String.format("%s/configuration/data", this.apiBaseUrl);
        this.deleteConfigUrl = String.format("%s/configuration/delete", this.apiBaseUrl);
        this.publishUrl = String.format("%s/configuration/publish", this.apiBaseUrl);
        this.publicConfigDataUrl = String.format("%s/configuration/data", this.apiBaseUrl);
        this.publicConfigsUrl = String.format("%s/account/configurations/public", this.apiBaseUrl);
        this.signalsUrl = String.format("%s/account/signals", this.apiBaseUrl);
        this.signalProcessUrl = String.format("%s/account/signal/process", this.apiBaseUrl);

        // Only the three fields below are rewritten, e.g. the path /configuration/data becomes
        // /offlineconfiguration/data. The publish, public-list, signal, ping and the two duplicate
        // URLs keep their online paths.
        if (appPropertiesUtil.isDisableOnlineConfig()) {
            this.updateUrl = this.updateUrl.replace("/configuration", "/offlineconfiguration");
            this.deleteUrl = this.deleteUrl.replace("/configuration", "/offlineconfiguration");
            this.configDataUrl = this.configDataUrl.replace("/configuration", "/offlineconfiguration");
        }
    }

    /**
     * Returns user-facing error text, or empty on success. It checks the required properties,
     * probes the server and posts the credentials. On success it restores the selected config from
     * the repository and refills the static lists, flags and SettingKey values from the reply. The
     * testing flag only adds testing=true to the request.
     */
    public Optional<String> authenticate(boolean testing) {
        if (StringUtils.isBlank(appPropertiesUtil.getLicense())) {
            return Optional.of("Please set your license in application.properties");
        }
        if (StringUtils.isBlank(appPropertiesUtil.getApiKey())) {
            return Optional.of("Please set your default_api_key in application.properties");
        }
        try {
            // The port follows the scheme: https gives 443, anything else gives 80. The probe
            // waits up to 10000 ms.
            int port = this.apiBaseUrl.startsWith("https") ? 443 : 80;
            boolean isReachable = isReachable(new URL(this.apiBaseUrl).getHost(), port, 10000);

            if (!isReachable) {
                // One retry follows a five-second pause and always uses port 443 before giving up
                // with the connection message. An interrupt only cuts the pause short.
                try {
                    TimeUnit.SECONDS.sleep(5);
                } catch (InterruptedException ignored) {
                }

                if (!isReachable(new URL(this.apiBaseUrl).getHost(), 443, 10000)) {
                    return Optional.of("We can't reach the Tradewind license server. Check your connection");
                }
            }
        } catch (MalformedURLException ignored) {
        }

        // A malformed base URL skips the probe entirely and still goes on to the post. The same
        // four credential parameters open every request in this class.
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("license", appPropertiesUtil.getLicense()));
        params.add(new BasicNameValuePair("apiKey", appPropertiesUtil.getApiKey()));
        params.add(new BasicNameValuePair("exchange", appPropertiesUtil.getExchange()));
        params.add(new BasicNameValuePair("version", this.version));

        // In offline mode the locally stored offlineData travels with the request; a replacement
        // returned by the server is saved further down.
        if (appPropertiesUtil.isDisableOnlineConfig()) {
            params.add(new BasicNameValuePair("offlineData", Util.readOfflineData("offlineData")));
        }

        if (testing) {
            params.add(new BasicNameValuePair("testing", "true"));
        }

        String response = LicensedHttp.post(appPropertiesUtil.getLicense(), authenticateUrl, params);

        // only the start of the API key is logged
        LogHelper.debug(logger, "Key: {} - Exchange {}", StringUtils.left(appPropertiesUtil.getApiKey(), 5) + "***", appPropertiesUtil.getExchange());

        JsonObject responseJson = gson.fromJson(response, JsonObject.class);

        // Any message field marks the reply as a failure and is mapped by toErrorMessage, even
        // when other fields are present.
        if (responseJson.has("message")) {
            return toErrorMessage(responseJson);
        }

        // defaultKey is the success marker. configs and settingsKeys are read below without a has
        // check, so a reply with defaultKey but without either of them throws instead of returning
        // a message.
        if (!responseJson.has("defaultKey")) {
            return Optional.of("We were unable to authenticate your license. Try again");
        }

        // The selection is loaded before the lists are rebuilt. With no general data row, the
        // previous static value is kept.
        GeneralDataEntity genData = this.repositoryService.getGeneralData();
        if (genData != null) {
            selectedConfig = genData.getSelectedConfig();
        }

        // The lists are cleared in place before refilling; publicConfigs and myPublicConfigs stay
        // empty when their keys are absent.
        availableConfigs.clear();
        publicConfigs.clear();
        myPublicConfigs.clear();

        responseJson.get("configs").getAsJsonArray().forEach(element -> availableConfigs.add(element.getAsString()));
        if (responseJson.has("publicConfigs")) {
            responseJson.get("publicConfigs").getAsJsonArray().forEach(element -> publicConfigs.add(element.getAsString()));
        }
        if (responseJson.has("myPublicConfigs")) {
            responseJson.get("myPublicConfigs").getAsJsonArray().forEach(element -> myPublicConfigs.add(element.getAsString()));
        }
        if (responseJson.has("myProducts")) {
            myProducts = responseJson.get("myProducts").getAsJsonArray();
        }

        // Falls back to the sentinel when the stored name is empty or no longer offered, e.g. a
        // stored "alpha" with configs ["beta"] gives "not-found". Unlike selectConfig, this is not
        // written back to the repository.
        if (StringUtils.isEmpty(selectedConfig) || !availableConfigs.contains(selectedConfig)) {
            selectedConfig = "not-found";
        }

        LogHelper.debug(logger, "selected config {}", selectedConfig);

        if (responseJson.has("offlineData")) {
            Util.saveOfflineConfig(responseJson.get("offlineData").getAsString());
        }

        if (responseJson.has("isAllowedToPublish")) {
            allowedToPublish = responseJson.get("isAllowedToPublish").getAsBoolean();
        }

        if (responseJson.has("maxConfigsAllowed")) {
            maxConfigsAllowed = responseJson.get("maxConfigsAllowed").getAsInt();
        }

        if (responseJson.has("licenseType")) {
            licenseType = responseJson.get("licenseType").getAsString();
        }

        if (responseJson.has("timestamp")) {
            this.timestamp = responseJson.get("timestamp").getAsLong();
        }

        // Each key must be the exact name of a SettingKey constant. Otherwise Enum.valueOf throws
        // IllegalArgumentException and authenticate aborts before defaultApiKey is set.
        responseJson.get("settingsKeys").getAsJsonObject().entrySet().forEach(keyVal ->
            SettingKey.valueOf(keyVal.getKey()).setKey(keyVal.getValue().getAsString())
        );

        // Stored last, so defaultApiKey changes only when every earlier step succeeded.
        this.defaultApiKey = responseJson.get("defaultKey").getAsString();

        return Optional.empty();
    }

    /**
     * Maps a server message to user text. A message that splits on hyphens into two or more parts
     * is read as license and key validity. For example, "l:true - a:false" gives license true and
     * key false, which returns the activation text. Only when both parts read true do the keyword
     * checks below run.
     */
    private Optional<String> toErrorMessage(JsonObject responseJson) {
        String message = responseJson.get("message").getAsString();

        // a message of the form "l:<bool> - a:<bool>" tells whether license and API key are valid
        String[] validations = message.split("-");
        if (validations.length > 1) {
            boolean isValidLicense = Boolean.valueOf(validations[0].trim().replace("l:", ""));
            boolean isValidKey = Boolean.valueOf(validations[1].trim().replace("a:", ""));

            if (!isValidLicense) {
                return Optional.of("Your license is not valid. Verify that you have typed it correctly");
            }

            if (!isValidKey) {
                // The mask keeps the first and last five characters of the key, so a key shorter
                // than five characters makes substring throw StringIndexOutOfBoundsException.
                String key = appPropertiesUtil.getApiKey();
                return Optional.of(String.format("Talk to Tradewind Assistant to activate your API key (%s***%s)",
                        key.substring(0, 5), key.substring(key.length() - 5)));
            }
        }

        if (message.equals("expired")) {
            return Optional.of("Your license has been disabled");
        } else if (message.equals("product")) {
            return Optional.of("Your license has expired");
        } else if (message.equals("maintenance")) {
            return Optional.of(ApiUtil.getMaintenanceMessage());
        } else if (message.equals("version_invalid")) {
            return Optional.of("Your license is not valid for this version of Tradewind");
        } else if (message.equals("version_outdated")) {
            return Optional.of("This version is not current anymore, please update to the latest version");
        } else if (message.equals("invalid_machine")) {
            return Optional.of("You cannot use this license on this machine or software version. Contact support on Discord");
        } else if (message.startsWith("no_more_slots:")) {
            return Optional.of(message.replace("no_more_slots:", "").trim());
        } else {
            return Optional.of(message);
        }
    }

    /**
     * Refreshes only the two public lists. An error message leaves both untouched; otherwise both
     * are cleared first, so a key missing from the reply empties its list.
     */
    public void refreshPublicConfigs() {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("license", appPropertiesUtil.getLicense()));
        params.add(new BasicNameValuePair("apiKey", appPropertiesUtil.getApiKey()));
        params.add(new BasicNameValuePair("exchange", appPropertiesUtil.getExchange()));
        params.add(new BasicNameValuePair("version", this.version));

        String response = LicensedHttp.post(appPropertiesUtil.getLicense(), publicConfigsUrl, params);

        JsonObject jsonObject = gson.fromJson(response, JsonObject.class);

        if (jsonObject.has("message")) {
            return;
        }

        publicConfigs.clear();
        myPublicConfigs.clear();

        if (jsonObject.has("publicConfigs")) {
            jsonObject.get("publicConfigs").getAsJsonArray().forEach(element -> publicConfigs.add(element.getAsString()));
        }
        if (jsonObject.has("myPublicConfigs")) {
            jsonObject.get("myPublicConfigs").getAsJsonArray().forEach(element -> myPublicConfigs.add(element.getAsString()));
        }
    }

    /**
     * Returns the parsed reply, or an empty object when parsing throws. Unlike the other requests,
     * it passes false as a fourth argument to LicensedHttp.post.
     */
    public JsonObject ping() {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("license", appPropertiesUtil.getLicense()));
        params.add(new BasicNameValuePair("apiKey", appPropertiesUtil.getApiKey()));
        params.add(new BasicNameValuePair("exchange", appPropertiesUtil.getExchange()));
        params.add(new BasicNameValuePair("version", this.version));

        String response = LicensedHttp.post(appPropertiesUtil.getLicense(), pingUrl, params, false);
        JsonObject jsonObject = new JsonObject();

        try {
            jsonObject = gson.fromJson(response, JsonObject.class);
        } catch (Exception ignored) {
        }

        return jsonObject;
    }

    /**
     * Fetched signals are filtered by allowed provider prefixes and merged into the shared map in
     * EvmeRoService without overwriting existing ids. Then each stored signal for the active
     * exchange and market whose id is missing from knownSignals is announced and logged, and
     * knownSignals is replaced by the full map contents.
     */
    public void fetchSignals() {
        if (this.getMyProducts().size() == 0) {
            return;
        }

        // An empty provider set means the account has no SIGNAL product, because
        // getMySignalProviders clears a set that holds only NONE.
        if (this.getMySignalProviders().size() == 0) {
            return;
        }

        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("license", appPropertiesUtil.getLicense()));
        params.add(new BasicNameValuePair("apiKey", appPropertiesUtil.getApiKey()));
        params.add(new BasicNameValuePair("exchange", appPropertiesUtil.getExchange()));
        params.add(new BasicNameValuePair("version", this.version));

        String response = LicensedHttp.post(appPropertiesUtil.getLicense(), signalsUrl, params);

        JsonObject responseJson = gson.fromJson(response, JsonObject.class);

        // Errors are turned into user text and logged throttled under the API_ERROR key; nothing
        // is merged.
        if (responseJson.has("message")) {
            this.toErrorMessage(responseJson).ifPresent(error -> LogHelper.logThrottled("API_ERROR", error, 5, logger));
            return;
        }

        if (responseJson.has("signals")) {
            List<TradeSignal> fetchedSignals = GsonUtil.createGson().fromJson(responseJson.get("signals"), tradeSignalListType);

            List<String> allowedSignalProviders = appPropertiesUtil.getAllowedSignalProviders();

            for (TradeSignal signal : fetchedSignals) {
                // With an empty allow-list every signal is accepted. Otherwise the id must start
                // with a trimmed entry, e.g. the allow-list [" ab"] keeps id "ab-17" and drops
                // "cd-17".
                if (allowedSignalProviders.size() > 0) {
                    boolean found = false;

                    for (String provider : allowedSignalProviders) {
                        if (signal.getId().startsWith(provider.trim())) {
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        continue;
                    }
                }

                // putIfAbsent keeps the first stored object for an id, so later copies of the same
                // id never replace it.
                EvmeRoService.getTradeSignals().putIfAbsent(signal.getId(), signal);
            }

            // On the first call knownSignals is null, so the current map is only recorded and the
            // signals already present are not announced.
            if (knownSignals != null) {
                Map<String, CompleteBalance> completeBalances = evmeRoService.getCompleteBalances();

                for (TradeSignal signal : EvmeRoService.getTradeSignals().values()) {
                    // A missing exchange or "-" matches any exchange. The market test compares the
                    // pair's base currency with the active market, ignoring case.
                    boolean isExchange = signal.getExchange() == null || signal.getExchange().equals("-") || signal.getExchange().equalsIgnoreCase(EvmeRoService.getActiveExchange().name());
                    boolean isMarket = Util.getBaseCurrency(signal.getCurrencyPair()).equalsIgnoreCase(EvmeRoService.getActiveMarket());

                    if (isExchange && isMarket) {
                        // A signal counts as new when no id in the previous snapshot equals its
                        // id, ignoring case.
                        if (knownSignals.stream().noneMatch(m -> m.getId().equalsIgnoreCase(signal.getId()))) {
                            if (appPropertiesUtil.isTelegramSignalNotification()) {
                                telegramService.sendSignal(signal);
                            }

                            if (appPropertiesUtil.isDiscordSignalNotification()) {
                                discordService.sendSignal(signal);
                            }

                            // validUntil is read as epoch seconds in UTC and shifted to the
                            // configured offset in seconds, e.g. an offset of 3600 shows the
                            // instant one hour ahead of UTC.
                            OffsetDateTime validUntil = LocalDateTime.ofEpochSecond(signal.getValidUntil(), 0, ZoneOffset.UTC).atOffset(ZoneOffset.UTC).withOffsetSameInstant(ZoneOffset.ofTotalSeconds(Util.getTimeZoneOffset()));

                            // A blank label or "-" selects the log line without a label.
                            if (StringUtils.isNotBlank(signal.getLabel()) && !StringUtils.equals("-", signal.getLabel())) {
                                logger.info("New {} signal from {} with label {}: {} {} - valid until {}", signal.getMode().name(), signal.getClientName(), signal.getLabel(), signal.getType().name(), signal.getCurrencyPair(), validUntil.format(Util.getDateFormatter()));
                            } else {
                                logger.info("New {} signal from {}: {} {} - valid until {}", signal.getMode().name(), signal.getClientName(), signal.getType().name(), signal.getCurrencyPair(), validUntil.format(Util.getDateFormatter()));
                            }

                            if (appPropertiesUtil.isExtraSignalsLog()) {
                                // The balance lookup uses the pair's quote currency, and the line
                                // is throttled per pair key.
                                CompleteBalance completeBalance = completeBalances.get(Util.getQuoteCurrency(signal.getCurrencyPair()));
                                if (completeBalance != null) {
                                    LogHelper.logThrottled(signal.getCurrencyPair() + "balance", "You currently own " + completeBalance.getAvailable(), 5, logger);
                                }
                            }
                        }
                    }
                }

                // The snapshot takes every stored signal, so a signal skipped above for its
                // exchange or market is treated as known on later calls.
                this.knownSignals = new ArrayList<>(EvmeRoService.getTradeSignals().values());
            } else {
                this.knownSignals = new ArrayList<>(EvmeRoService.getTradeSignals().values());
            }

            // A set log_signals property produces only a throttled notice and changes nothing
            // else.
            if (appPropertiesUtil.getLogSignals()) {
                LogHelper.logThrottled("SIGNALS", "server.log_signals -> Not used anymore", 5, logger);
            }
        }
    }

    /**
     * Reports a signal id as processed. It returns true only for status 1, so a missing status or
     * any other value counts as failure; a message is logged without changing the result.
     */
    public boolean processSignal(String uniqueId) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("license", appPropertiesUtil.getLicense()));
        params.add(new BasicNameValuePair("apiKey", appPropertiesUtil.getApiKey()));
        params.add(new BasicNameValuePair("exchange", appPropertiesUtil.getExchange()));
        params.add(new BasicNameValuePair("version", this.version));
        params.add(new BasicNameValuePair("uniqueIds", uniqueId));

        String response = LicensedHttp.post(appPropertiesUtil.getLicense(), this.signalProcessUrl, params);

        JsonObject jsonObject = gson.fromJson(response, JsonObject.class);

        if (jsonObject.has("message")) {
            logger.info("Error while processing signal {} - message: {}", uniqueId, jsonObject.get("message"));
        }

        int status = 0;
        if (jsonObject.has("status")) {
            status = jsonObject.get("status").getAsInt();
        }

        return status == 1;
    }

    /**
     * Turns properties-style lines into a flat JsonObject in input order. Lines starting with '#'
     * and empty lines become comment-N entries numbered by a running counter. Other lines need an
     * '=' or are dropped. Example: ["# head", "", "MARKET = BTC", "junk"] gives comment-0 "#
     * head", comment-1 "" and MARKET "BTC".
     */
    public JsonObject parseConfigLines(List<String> lines) {
        JsonObject jsonObject = new JsonObject();

        int cnt = 0;
        for (String line : lines) {
            if (line.startsWith("#") || line.equalsIgnoreCase("") || line.isEmpty()) {
                jsonObject.addProperty("comment-" + cnt, line.trim());
                cnt++;
                continue;
            }
            if (line.contains("comment") && line.contains("#")) {
                // Only the text after a single '#' is kept, e.g. "x comment # note" gives "#
                // note". With more than one '#', the split has over two parts and the stored
                // comment is just "#".
                String[] split = line.split("#");
                String comment = split.length == 2 ? split[1] : "";
                jsonObject.addProperty("comment-" + cnt, "#" + comment);
                cnt++;
                continue;
            }
            // Only the text between the first and second '=' is kept, e.g. "A=b=c" gives A "b".
            // "A=" splits into one part and is dropped. A repeated key overwrites the earlier
            // value, because addProperty replaces it.
            String[] split = line.split("=");
            if (split.length < 2) {
                continue;
            }
            jsonObject.addProperty(split[0].trim(), split[1].trim());
        }

        return jsonObject;
    }

    /**
     * Parses the lines and passes the object to saveConfigFile, so the same validation and reload
     * apply.
     */
    public boolean saveConfig(String name, ConfigSection file, List<String> lines) throws IOException {
        return this.saveConfigFile(name, file, this.parseConfigLines(lines));
    }

    /**
     * Synchronized, so two calls on this instance do not interleave their upload, refetch and
     * reload. It validates the section's keys, uploads the section encrypted, refetches the whole
     * config and reloads it. The reload goes into the shared cache only for the selected config.
     * Returns true only when the server reported status 1.
     */
    public synchronized boolean saveConfigFile(String name, ConfigSection file, JsonObject configData) throws IOException {
        // Names already on the account are used as given; new names first pass through
        // Util.sanitizeFileName.
        if (!availableConfigs.contains(name)) {
            name = Util.sanitizeFileName(name);
        }

        if (file.equals(ConfigSection.PAIRS)) {
            // PAIRS needs a key equal to MARKET in any case and at most five keys containing DCA_,
            // not counting DCA_ENABLED keys. For example, six DCA_ keys plus DCA_ENABLED count as
            // six and are rejected.
            if (configData.entrySet().stream().filter(e -> e.getKey().toUpperCase(Locale.ROOT).equals("MARKET")).count() == 0) {
                logger.error("Your PAIRS config must have a MARKET property");
                return false;
            }
            if (configData.entrySet().stream().filter(e -> !e.getKey().toUpperCase(Locale.ROOT).contains("DCA_ENABLED")).filter(e -> e.getKey().toUpperCase(Locale.ROOT).contains("DCA_")).count() > 5) {
                logger.error("Your PAIRS config contains too many DCA items. Something is wrong");
                return false;
            }
        }

        if (file.equals(ConfigSection.DCA)) {
            // DCA must hold at least six keys containing DCA_; five or fewer are rejected as
            // incomplete.
            if (configData.entrySet().stream().filter(e -> e.getKey().toUpperCase(Locale.ROOT).contains("DCA_")).count() <= 5) {
                logger.error("Your DCA config looks to be incomplete");
                return false;
            }
        }

        if (file.equals(ConfigSection.INDICATORS)) {
            // INDICATORS may not have MARKET and, unlike PAIRS, counts DCA_ENABLED keys toward the
            // limit of five.
            if (configData.entrySet().stream().filter(e -> e.getKey().toUpperCase(Locale.ROOT).equals("MARKET")).count() > 0) {
                logger.error("Your INDICATORS config has a MARKET property. Something is wrong");
                return false;
            }
            if (configData.entrySet().stream().filter(e -> e.getKey().toUpperCase(Locale.ROOT).contains("DCA_")).count() > 5) {
                logger.error("Your INDICATORS config contains too many DCA items. DCA is a reserved word.");
                return false;
            }
        }

        // The section JSON is encrypted with the license as the key before upload.
        String data = Util.encryptValue(gson.toJson(configData), appPropertiesUtil.getLicense());

        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("license", appPropertiesUtil.getLicense()));
        params.add(new BasicNameValuePair("apiKey", appPropertiesUtil.getApiKey()));
        params.add(new BasicNameValuePair("exchange", appPropertiesUtil.getExchange()));
        params.add(new BasicNameValuePair("version", this.version));
        params.add(new BasicNameValuePair("config", name));
        params.add(new BasicNameValuePair("file", file.name()));
        params.add(new BasicNameValuePair("data", data));

        if (appPropertiesUtil.isDisableOnlineConfig()) {
            params.add(new BasicNameValuePair("offlineData", Util.readOfflineData("offlineData")));
        }

        String response = LicensedHttp.post(appPropertiesUtil.getLicense(), this.updateUrl, params);

        JsonObject jsonObject = gson.fromJson(response, JsonObject.class);

        // A reply without status skips this block and leaves status at 0. The method still
        // refetches and reloads, but then returns false.
        int status = 0;
        if (jsonObject.has("status")) {
            status = jsonObject.get("status").getAsInt();
            if (status == 0) {
                EvmeRoService.notifyUser("There was a problem saving your config");
                if (jsonObject.has("message")) {
                    logger.error("Received message from api: {}", jsonObject.get("message").getAsString());
                    EvmeRoService.notifyUser(jsonObject.get("message").getAsString());
                }
                return false;
            }
            if (jsonObject.has("offlineData")) {
                Util.saveOfflineConfig(jsonObject.get("offlineData").getAsString());
            }
            // After an accepted save, a plain copy of the uploaded section is stored locally under
            // last_config_backup.
            Util.saveUnaccountedData("last_config_backup", configData.toString());
        }

        LogHelper.debug(logger, "saving config status {}", status);

        // The refetch confirms the server holds a complete config; any failure from here on
        // returns false even after an accepted upload.
        Optional<JsonObject> fetchConfig = this.fetchConfig(name);
        if (!fetchConfig.isPresent()) {
            return false;
        }

        JsonObject newConfig = fetchConfig.get();
        if (!newConfig.has("files")) {
            return false;
        }

        JsonObject files = newConfig.get("files").getAsJsonObject();
        // Fewer than three sections means the stored config is incomplete. The cached raw PAIRS,
        // DCA and INDICATORS are then re-uploaded through saveConfigFiles, and that call's result
        // is not checked.
        if (files.entrySet().size() < 3) {
            logger.info("This config did not save correctly {}. Resaving the old one", name);
            EvmeRoService.notifyUser(String.format("This config did not save correctly %s. Resaving the old one", name));
            this.saveConfigFiles(name, cachedRawProperties.get(ConfigSection.PAIRS), cachedRawProperties.get(ConfigSection.DCA), cachedRawProperties.get(ConfigSection.INDICATORS));
            LogHelper.debug(logger, "This was the broken config {}", data);
            this.configUpdated = false;
            return false;
        }

        // Throwaway maps are used for other configs, so only the selected config's sections reach
        // the shared cache; the name comparison ignores case.
        Map<ConfigSection, CachedConfig> properties = new ConcurrentHashMap<>();
        Map<ConfigSection, JsonObject> rawProperties = new ConcurrentHashMap<>();

        if (name.equalsIgnoreCase(ConfigApi.selectedConfig)) {
            properties = cachedProperties;
            rawProperties = cachedRawProperties;
        }

        // loadConfig decodes every section in the reply, not only file, but stamps the expiry for
        // file alone.
        if (!this.loadConfig(name, file, fetchConfig, properties, rawProperties)) {
            return false;
        }

        this.configUpdated = true;

        return status == 1;
    }


    /**
     * Encrypts each of the three sections with the license separately and saves them together
     * through saveAllConfigs.
     */
    public boolean saveConfigFiles(String name, JsonObject pairs, JsonObject DCA, JsonObject indicators) throws IOException {
        JsonObject files = new JsonObject();

        files.addProperty(ConfigSection.PAIRS.name(), Util.encryptValue(GsonUtil.createGson().toJson(pairs), appPropertiesUtil.getLicense()));
        files.addProperty(ConfigSection.DCA.name(), Util.encryptValue(GsonUtil.createGson().toJson(DCA), appPropertiesUtil.getLicense()));
        files.addProperty(ConfigSection.INDICATORS.name(), Util.encryptValue(GsonUtil.createGson().toJson(indicators), appPropertiesUtil.getLicense()));

        return this.saveAllConfigs(name, files);
    }


    /**
     * Saves a whole config at once. configData maps section names to already-encrypted strings and
     * is posted as JSON to the update URL with /all appended. It then refetches, re-uploads the
     * cached sections if the result is incomplete, and otherwise reloads all three sections.
     * Returns true only for status 1.
     */
    public boolean saveAllConfigs(String name, JsonObject configData) throws IOException {
        if (!availableConfigs.contains(name)) {
            name = Util.sanitizeFileName(name);
        }

        String data = gson.toJson(configData);

        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("license", appPropertiesUtil.getLicense()));
        params.add(new BasicNameValuePair("apiKey", appPropertiesUtil.getApiKey()));
        params.add(new BasicNameValuePair("exchange", appPropertiesUtil.getExchange()));
        params.add(new BasicNameValuePair("version", this.version));
        params.add(new BasicNameValuePair("config", name));
        params.add(new BasicNameValuePair("data", data));

        if (appPropertiesUtil.isDisableOnlineConfig()) {
            params.add(new BasicNameValuePair("offlineData", Util.readOfflineData("offlineData")));
        }

        String response = LicensedHttp.post(appPropertiesUtil.getLicense(), this.updateUrl + "/all", params);

        JsonObject jsonObject = gson.fromJson(response, JsonObject.class);

        int status = 0;
        if (jsonObject.has("status")) {
            status = jsonObject.get("status").getAsInt();
            if (status == 0) {
                EvmeRoService.notifyUser("There was a problem saving your config");
                if (jsonObject.has("message")) {
                    logger.error("Received message from api: " + jsonObject.get("message").getAsString());
                    EvmeRoService.notifyUser(jsonObject.get("message").getAsString());
                }
                return false;
            }
            if (jsonObject.has("offlineData")) {
                Util.saveOfflineConfig(jsonObject.get("offlineData").getAsString());
            }
        }

        LogHelper.debug(logger, "saving all config status {}", status);

        Optional<JsonObject> fetchConfig = this.fetchConfig(name);
        if (!fetchConfig.isPresent()) {
            return false;
        }

        JsonObject newConfig = fetchConfig.get();
        if (!newConfig.has("files")) {
            return false;
        }

        JsonObject files = newConfig.get("files").getAsJsonObject();
        if (files.entrySet().size() < 3) {
            logger.info("This config did not save correctly {}. Resaving the old one", name);
            EvmeRoService.notifyUser(String.format("This config did not save correctly %s. Resaving the old one", name));
            this.saveConfigFiles(name, cachedRawProperties.get(ConfigSection.PAIRS), cachedRawProperties.get(ConfigSection.DCA), cachedRawProperties.get(ConfigSection.INDICATORS));
            LogHelper.debug(logger, "This was the broken config {}", data);
            return false;
        }

        Map<ConfigSection, CachedConfig> properties = new ConcurrentHashMap<>();
        Map<ConfigSection, JsonObject> rawProperties = new ConcurrentHashMap<>();

        if (name.equalsIgnoreCase(ConfigApi.selectedConfig)) {
            properties = cachedProperties;
            rawProperties = cachedRawProperties;
        }

        // Each loadConfig call decodes all sections again. Run in sequence, the three calls stamp
        // the expiry for PAIRS, DCA and INDICATORS, and the first failure skips the rest.
        if (!this.loadConfig(name, ConfigSection.PAIRS, fetchConfig, properties, rawProperties)) {
            return false;
        }

        if (!this.loadConfig(name, ConfigSection.DCA, fetchConfig, properties, rawProperties)) {
            return false;
        }

        if (!this.loadConfig(name, ConfigSection.INDICATORS, fetchConfig, properties, rawProperties)) {
            return false;
        }

        this.configUpdated = true;

        return status == 1;
    }

    /**
     * Returns one section's parsed config. With noCache the work goes into fresh maps, so the
     * shared cache is neither read nor changed; only the expiry stamp is updated.
     */
    public CachedConfig getConfig(String config, ConfigSection file, boolean noCache) throws UnsupportedOperationException {
        Map<ConfigSection, CachedConfig> properties = new ConcurrentHashMap<>();
        Map<ConfigSection, JsonObject> rawProperties = new ConcurrentHashMap<>();
        if (!noCache) {
            properties = ConfigApi.cachedProperties;
            rawProperties = cachedRawProperties;
        }

        // In maintenance mode nothing is fetched and the cached value is returned as is, which is
        // null when noCache is set or nothing was loaded.
        if (ApiUtil.isMaintenanceMode()) {
            return properties.get(file);
        }

        // Refetches when forced, when the section is missing or when it has expired. A missing
        // expiry defaults to now, and now is not after now, so it counts as expired. Example:
        // loaded at t with expiry t+5s, a call at t+3s is served from cache and a call at t+5s
        // refetches.
        if (noCache || properties.get(file) == null || !this.cacheExpiry.getOrDefault(file, Util.getDateTime()).isAfter(Util.getDateTime())) {
            Optional<JsonObject> fetchConfig = this.fetchConfig(config);
            // When the fetch fails or has no files, the previous cached value is returned, which
            // may be stale or null.
            if (!fetchConfig.isPresent() || !fetchConfig.get().has("files")) {
                return properties.get(file);
            }

            if (!this.loadConfig(config, file, fetchConfig, properties, rawProperties)) {
                // A broken config yields an empty CachedConfig rather than null.
                return new CachedConfig();
            }

            return properties.get(file);
        }

        return properties.get(file);
    }

    /**
     * Decodes every section of a fetched config into the given maps and stamps only the expiry for
     * file. Callers must check that the reply has files, because get("files") is not null-checked
     * here. Returns false for an empty Optional or fewer than three sections.
     */
    private boolean loadConfig(String config, ConfigSection file, Optional<JsonObject> fetchConfig, Map<ConfigSection, CachedConfig> properties, Map<ConfigSection, JsonObject> rawProperties) {
        if (!fetchConfig.isPresent()) {
            return false;
        }

        JsonObject json = fetchConfig.get();
        JsonObject files = json.get("files").getAsJsonObject();
        if (files.entrySet().size() < 3) {
            String message = String.format("This config %s is broken. Please import or select another one", config);
            // A broken selected config switches the app back to initial setup and persists the
            // not-found selection. The user notice is sent only when logThrottled returns true.
            if (StringUtils.equals(config, ConfigApi.selectedConfig)) {
                EvmeRoService.setInitialSetup(true);
                this.selectConfig("not-found");
            }
            if (LogHelper.logThrottled(config, message, 5, logger)) {
                EvmeRoService.notifyUser(message);
            }
            return false;
        }

        // Each value is first decrypted with the license and parsed, then, if that throws, read as
        // a plain JSON object. If both fail, the section is skipped, except that offline mode ends
        // the process.
        files.entrySet().forEach(entry -> {
            JsonObject object = null;
            try {
                String decrypted = Util.decryptValue(entry.getValue().getAsString(), appPropertiesUtil.getLicense());
                object = gson.fromJson(decrypted, JsonObject.class);
            } catch (Exception ignored) {
                try {
                    object = entry.getValue().getAsJsonObject();
                } catch (Exception e) {
                    if (appPropertiesUtil.isDisableOnlineConfig()) {
                        logger.info("We are not able to decrypt your offlineData. If you changed your license, please delete the file");
                        System.exit(0);
                    } else {
                        logger.info("We are not able to load your config {}", config);
                    }
                }
            }

            if (object == null) {
                return;
            }

            // Section keys are upper-cased and must match a ConfigSection constant; otherwise
            // valueOf throws IllegalArgumentException out of this method.
            properties.put(ConfigSection.valueOf(entry.getKey().toUpperCase(Locale.ROOT)), Util.toConfigProperties(object));
            rawProperties.put(ConfigSection.valueOf(entry.getKey().toUpperCase(Locale.ROOT)), object);
        });

        if (json.has("offlineData")) {
            Util.saveOfflineConfig(json.get("offlineData").getAsString());
        }

        // The cache for file stays fresh for five seconds from now.
        this.cacheExpiry.put(file, Util.getDateTime().plusSeconds(5));
        return true;
    }

    /**
     * Names containing "public-" anywhere are read from the public config URL, which keeps the
     * online path even in offline mode.
     */
    public Optional<JsonObject> fetchConfig(String config) {
        if (config.contains("public-")) {
            return this.requestConfig(this.publicConfigDataUrl, config);
        }

        return this.requestConfig(this.configDataUrl, config);
    }

    /**
     * Posts the config request and returns the parsed reply. A 404 in message with status 0, or in
     * error, makes the result empty; for the selected config it also resets to initial setup and
     * not-found. Other errors are only logged and the reply is still returned, so callers must
     * check for files.
     */
    private Optional<JsonObject> requestConfig(String url, String config) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("license", appPropertiesUtil.getLicense()));
        params.add(new BasicNameValuePair("apiKey", appPropertiesUtil.getApiKey()));
        params.add(new BasicNameValuePair("exchange", appPropertiesUtil.getExchange()));
        params.add(new BasicNameValuePair("config", config));
        params.add(new BasicNameValuePair("version", this.version));

        if (appPropertiesUtil.isDisableOnlineConfig()) {
            params.add(new BasicNameValuePair("offlineData", Util.readOfflineData("offlineData")));
        }

        String sb = LicensedHttp.post(appPropertiesUtil.getLicense(), url, params);

        JsonObject jsonObject = gson.fromJson(sb, JsonObject.class);

        // A reply with status 0 is expected to carry message, because it is read here without a
        // has check.
        if (jsonObject.has("status") && jsonObject.get("status").getAsInt() == 0) {
            if (jsonObject.get("message").getAsString().equals("404")) {
                String message = String.format("We could not find your config %s", config);
                if (StringUtils.equals(config, ConfigApi.selectedConfig)) {
                    EvmeRoService.setInitialSetup(true);
                    this.selectConfig("not-found");
                    message = String.format("%s, please refresh your browser", message);
                }
                LogHelper.logThrottled(config, message, 5, logger);
                return Optional.empty();
            } else {
                logger.error("Config could not be loaded from the rest api. Received message: {}", jsonObject.get("message").getAsString());
            }
        } else if (jsonObject.has("error")) {
            if (jsonObject.get("error").getAsString().equals("404")) {
                String message = String.format("We could not find your config %s", config);
                if (StringUtils.equals(config, ConfigApi.selectedConfig)) {
                    EvmeRoService.setInitialSetup(true);
                    this.selectConfig("not-found");
                    message = String.format("%s, please refresh your browser", message);
                }
                LogHelper.logThrottled(config, message, 5, logger);
                return Optional.empty();
            } else {
                logger.error("Config could not be loaded from the rest api. Received message: {}", jsonObject.get("error").getAsString());
            }
        }

        return Optional.of(jsonObject);
    }

    /**
     * Persists the choice to the general data row first, then updates the static name and raises
     * changed. The repository must already hold that row.
     */
    public void selectConfig(String config) {
        GeneralDataEntity genData = this.repositoryService.getGeneralData();
        genData.setSelectedConfig(config);
        this.repositoryService.saveGeneralData(genData);

        ConfigApi.selectedConfig = config;
        this.changed = true;
    }

    public boolean isChanged() {
        return this.changed;
    }

    public boolean isConfigUpdated() {
        return this.configUpdated;
    }

    public static String getSelectedConfig() {
        return selectedConfig;
    }

    public String getDefaultApiKey() {
        return this.defaultApiKey;
    }

    /**
     * Sets the static name only, without persisting it or raising changed.
     */
    public static void setSelectedConfig(String selectedConfig) {
        ConfigApi.selectedConfig = selectedConfig;
    }

    /**
     * Uses deleteUrl, which points at the offline endpoint in offline mode.
     */
    public boolean deleteConfig(String config) {
        return this.deleteConfigRequest(this.deleteUrl, config);
    }

    /**
     * Any reply other than status 0 counts as success: the name is removed from availableConfigs
     * and changed is raised.
     */
    private boolean deleteConfigRequest(String url, String config) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("license", appPropertiesUtil.getLicense()));
        params.add(new BasicNameValuePair("apiKey", appPropertiesUtil.getApiKey()));
        params.add(new BasicNameValuePair("exchange", appPropertiesUtil.getExchange()));
        params.add(new BasicNameValuePair("config", config));
        params.add(new BasicNameValuePair("version", Util.getVersion()));

        if (appPropertiesUtil.isDisableOnlineConfig()) {
            params.add(new BasicNameValuePair("offlineData", Util.readOfflineData("offlineData")));
        }

        String response = LicensedHttp.post(appPropertiesUtil.getLicense(), url, params);

        JsonObject jsonObject = gson.fromJson(response, JsonObject.class);

        LogHelper.debug(logger, "Delete returned: " + jsonObject);

        if (jsonObject.has("status") && jsonObject.get("status").getAsInt() == 0) {
            logger.error("Config could not be deleted.");
            return false;
        }

        if (jsonObject.has("offlineData")) {
            Util.saveOfflineConfig(jsonObject.get("offlineData").getAsString());
        }

        availableConfigs.remove(config);

        this.changed = true;

        return true;
    }

    /**
     * Publishes a config under its own name.
     */
    public boolean publishConfig(String config) throws IOException {
        return this.publishConfigAs(config, config);

    }

    /**
     * Publishes toExport under the sanitized name config. Each section is decrypted or taken as
     * plain JSON, its trading flags are forced off, and it is sent unencrypted. The public lists
     * are refreshed when the reply carries them. changed is raised whatever the outcome, and the
     * method returns true only for status 1.
     */
    public boolean publishConfigAs(String toExport, String config) throws IOException {
        String name = Util.sanitizeFileName(config);

        Optional<JsonObject> fetchConfig = this.fetchConfig(toExport);
        if (!fetchConfig.isPresent()) {
            return false;
        }

        // files is read without a check, so a reply from fetchConfig that lacks it throws here.
        JsonObject fetchedConfig = fetchConfig.get();
        JsonObject configsCopy = new JsonObject();

        fetchedConfig.get("files").getAsJsonObject().entrySet().forEach(entry -> {
            JsonObject config1;
            try {
                String decrypted = Util.decryptValue(entry.getValue().getAsString(), appPropertiesUtil.getLicense());
                config1 = gson.fromJson(decrypted, JsonObject.class);
            } catch (Exception e) {
                // A value that is neither decryptable nor a JSON object makes getAsJsonObject
                // throw out of the forEach.
                config1 = entry.getValue().getAsJsonObject();
            }

            // published configs never have trading enabled
            for (Map.Entry<String, JsonElement> stringJsonElementEntry : config1.entrySet()) {
                if (stringJsonElementEntry.getKey().toLowerCase(Locale.ROOT).contains("default_trading_enabled")) {
                    // Stored as the string "false", the same form parseConfigLines uses for every
                    // value.
                    config1.addProperty(stringJsonElementEntry.getKey(), "false");
                }
            }

            configsCopy.add(entry.getKey().toUpperCase(Locale.ROOT), config1);
        });


        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("license", appPropertiesUtil.getLicense()));
        params.add(new BasicNameValuePair("apiKey", appPropertiesUtil.getApiKey()));
        params.add(new BasicNameValuePair("exchange", appPropertiesUtil.getExchange()));
        params.add(new BasicNameValuePair("version", this.version));
        params.add(new BasicNameValuePair("config", name));
        params.add(new BasicNameValuePair("data", GsonUtil.createGson().toJson(configsCopy)));

        String response = LicensedHttp.post(appPropertiesUtil.getLicense(), this.publishUrl, params);

        JsonObject jsonObject = gson.fromJson(response, JsonObject.class);

        int status = 0;
        if (jsonObject.has("status")) {
            status = jsonObject.get("status").getAsInt();
            if (status == 0) {
                EvmeRoService.notifyUser("There was a problem publishing your config");
            }
        }

        LogHelper.debug(logger, "publish config status {}", status);

        if (jsonObject.has("message")) {
            logger.error("Received message from api: " + jsonObject.get("message").getAsString());
        }

        if (jsonObject.has("offlineData")) {
            Util.saveOfflineConfig(jsonObject.get("offlineData").getAsString());
        }

        if (jsonObject.has("publicConfigs")) {
            publicConfigs.clear();
            jsonObject.get("publicConfigs").getAsJsonArray().forEach(element -> publicConfigs.add(element.getAsString()));
        }
        if (jsonObject.has("myPublicConfigs")) {
            myPublicConfigs.clear();
            jsonObject.get("myPublicConfigs").getAsJsonArray().forEach(element -> myPublicConfigs.add(element.getAsString()));
        }

        // This local shadows the version field. The log line reads public-<name>-V<version>, e.g.
        // name alpha and version 3 give public-alpha-V3; without a version it ends in -V.
        String version = "-V";

        if (jsonObject.has("version")) {
            version += jsonObject.get("version").getAsString();
        }

        if (status == 1) {
            logger.info(String.format("Config published successfully %s%s%s", "public-", name, version));
        }

        this.changed = true;

        return status == 1;
    }

    /**
     * Copies every section of from into to by decrypting and re-encrypting with the same license,
     * then saves them together through saveAllConfigs. saveAllConfigs sanitizes to unless it is
     * already on the account list, and to is not added to availableConfigs here.
     */
    public boolean copyConfig(String from, String to) throws IOException {
        Optional<JsonObject> fetchConfig = this.fetchConfig(from);
        if (!fetchConfig.isPresent()) {
            return false;
        }

        JsonObject fetchedConfig = fetchConfig.get();
        JsonObject configsCopy = new JsonObject();

        fetchedConfig.get("files").getAsJsonObject().entrySet().forEach(entry -> {
            JsonObject config;
            try {
                String decrypted = Util.decryptValue(entry.getValue().getAsString(), appPropertiesUtil.getLicense());
                config = gson.fromJson(decrypted, JsonObject.class);
            } catch (Exception e) {
                config = entry.getValue().getAsJsonObject();
            }

            configsCopy.addProperty(entry.getKey().toUpperCase(Locale.ROOT), Util.encryptValue(GsonUtil.createGson().toJson(config), appPropertiesUtil.getLicense()));
        });

        return this.saveAllConfigs(to, configsCopy);
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    /**
     * Sets configUpdated, not changed.
     */
    public void setChangedDontRead(boolean changed) {
        this.configUpdated = changed;
    }

    /**
     * Opens and closes a plain TCP connection with a timeout in milliseconds. Any IOException,
     * including an unresolvable host, returns false.
     */
    private static boolean isReachable(String ipAddress, int port, int timeOut) {
        try (Socket socket = new Socket()) {
            InetSocketAddress socketAddress = new InetSocketAddress(ipAddress, port);
            socket.connect(socketAddress, timeOut);
            return true;
        } catch (IOException ignored) {
            return false; // Either time-out or unreachable
        }
    }

    /**
     * Uses deleteConfigUrl, which keeps the online path even in offline mode, unlike deleteConfig.
     */
    public boolean deleteOnlineConfig(String config) {
        return this.deleteConfigRequest(this.deleteConfigUrl, config);
    }

    /**
     * Lists NONE first, then one entry per SIGNAL product with the digits stripped from its name,
     * e.g. "Alpha2" gives "Alpha". Each entry is marked by whether its name is in the allowed
     * list. A set holding only NONE is emptied, so fetchSignals treats the account as having no
     * signal products.
     */
    public Set<SignalProvider> getMySignalProviders() {
        Set<SignalProvider> signalProviders = new LinkedHashSet<>();
        List<String> allowedSignalProviders = appPropertiesUtil.getAllowedSignalProviders();
        signalProviders.add(new SignalProvider("NONE", allowedSignalProviders.contains("NONE")));

        for (JsonElement product : this.getMyProducts()) {
            JsonObject productObject = product.getAsJsonObject();

            if (!productObject.get("type").getAsString().equalsIgnoreCase("SIGNAL")) {
                continue;
            }

            String name = productObject.get("name").getAsString().replaceAll("[0-9]", "");
            signalProviders.add(new SignalProvider(name, allowedSignalProviders.contains(name)));
        }

        if (signalProviders.size() == 1) {
            signalProviders.clear();
        }

        return signalProviders;
    }

    public static boolean isAllowedToPublish() {
        return allowedToPublish;
    }

    public static int getMaxConfigsAllowed() {
        return maxConfigsAllowed;
    }

    /**
     * Returns the live list rather than a copy, so later refills by authenticate and removals by
     * deletes show through it.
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

    public static JsonArray getMyProducts() {
        return myProducts;
    }

    public static String getLicenseType() {
        return licenseType;
    }

    public void setApiBaseUrl(String apiBaseUrl) {
        this.apiBaseUrl = apiBaseUrl;
    }

    /**
     * Returns the live static cache map, which getConfig and saves of the selected config update.
     */
    public static Map<ConfigSection, CachedConfig> getCachedProperties() {
        return cachedProperties;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
