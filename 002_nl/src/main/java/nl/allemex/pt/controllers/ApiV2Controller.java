/*
 * Serves JSON data and file downloads under /api/v2 and accepts POSTs that change application
 * settings and trading switches. Read endpoints delegate to injected services and return their
 * JSON as text. The sales, buy and signal logs add a hash so a polling client can skip unchanged
 * pages. Download endpoints wrap a Resource in an attachment response, built from services, from
 * files under data/backup, or from data/unaccounted. The settings POST validates every submitted
 * key, saves the accepted ones in one batch, then runs follow-up steps only for the groups that
 * were submitted. Shared state lives in static fields of nl.allemex.pt.utils.g (support access
 * code, SSO token list, forced port, license info, time zones), which several endpoints read or
 * replace.
 */
package nl.allemex.pt.controllers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evmero.data.core.Exchanges;
import com.evmero.data.dto.generic.CompleteBalance;

import io.swagger.annotations.Api;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.allemex.pt.entities.SettingEntity;
import nl.allemex.pt.entities.TestModeBalanceEntity;
import nl.allemex.pt.models.LicenseType;
import nl.allemex.pt.models.PTAssistant.LicenseInfo;
import nl.allemex.pt.services.ActionService;
import nl.allemex.pt.services.DataLogService;
import nl.allemex.pt.services.DataService;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.services.SettingsService;
import nl.allemex.pt.services.data.RepositoryService;
import nl.allemex.pt.services.social.MessagingService;
import nl.allemex.pt.utils.AppPropertiesUtil;
import nl.allemex.pt.utils.ConfigApi;
import nl.allemex.pt.utils.PTAssistantApi;
import nl.allemex.pt.utils.PermissionsUtil;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.a.E;
import nl.allemex.pt.utils.a.g;
import nl.allemex.pt.utils.a.h;
import nl.allemex.pt.utils.a.k;
import nl.allemex.pt.utils.a.m;
import nl.allemex.pt.utils.a.n;
import nl.allemex.pt.utils.a.t;
import nl.allemex.pt.utils.a.u;
import nl.allemex.pt.utils.a.v;
import nl.allemex.pt.utils.b_2;
import nl.allemex.pt.utils.e;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.bind.annotation.SessionAttribute;

@RestController
@Api(tags = "V2 API", description = "Get all UI data")
@RequestMapping("/api/v2")
public class ApiV2Controller {
    private static final Logger log = LogManager.getLogger(ApiV2Controller.class);

    // used for access codes and tokens handed out to clients
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    @Autowired
    private EvmeRoService evmeRoService;

    @Autowired
    private DataService dataService;

    @Autowired
    private DataLogService dataLogService;

    @Autowired
    private SettingsService settingsService;

    @Autowired
    private RepositoryService repositoryService;

    @Autowired
    private AppPropertiesUtil appPropertiesUtil;

    @Autowired
    private PTAssistantApi assistantApi;

    @Autowired
    private MessagingService messagingService;

    @Autowired
    private ConfigApi configApi;

    @Autowired
    private ActionService actionService;

    /**
     * Resolves "file:" URLs into Resources for the backup and unaccounted downloads; the path
     * after the prefix is made absolute first.
     */
    @Autowired
    private ResourceLoader resourceLoader;

    /**
     * Its a(sessionType) result decides whether GET /account/settings returns only language and
     * skin or the full settings list.
     */
    @Autowired
    private PermissionsUtil permissionsUtil;

    /**
     * Returns one page of the sales log, filtered by searchTerm and ordered by sort and
     * sortDirection. The client sends back the hashcode from its last response. If the newly built
     * page hashes to the same value, the reply is 204 with "[]", and the client keeps its cached
     * page. Example: a first call with hashcode=0 returns {"hashcode":H,"data":[...]}; a repeat
     * call with hashcode=H while the rows are unchanged gets 204.
     */
    @CrossOrigin
    @GetMapping(value = "/data/sales", produces = MediaType.APPLICATION_JSON_VALUE)
    public String salesLog(
            @RequestParam(required = false) String token
            , @RequestParam(defaultValue = "0") int hashcode
            , @RequestParam(defaultValue = "0") int page
            , @RequestParam(defaultValue = "25") int perPage
            , @RequestParam(defaultValue = "") String searchTerm
            , @RequestParam(defaultValue = "NONE") n sort
            , @RequestParam(defaultValue = "ASCENDING") m sortDirection
            , HttpServletResponse response) {
        // The page is built in full before the comparison, so every poll runs the query even when
        // nothing has changed.
        JsonArray jsonArray = dataLogService.c(page, perPage, searchTerm, sort, sortDirection);
        // A Gson JsonArray's hash is computed from its elements, so equal content gives the same
        // number on every call. This is what makes the client-side comparison meaningful.
        int newHash = jsonArray.hashCode();
        if (newHash == hashcode) {
            // 204 tells the client the data is unchanged. The "[]" body is only a placeholder, not
            // an empty result.
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
            return "[]";
        }

        JsonObject jsonObject = new JsonObject();
        // The hash goes into the body next to the data so the client can echo it on its next poll.
        jsonObject.addProperty("hashcode", newHash);
        jsonObject.add("data", jsonArray);
        return e.getGsonFloatingPoint().toJson(jsonObject);
    }

    /**
     * Uses the same hash-polling contract as salesLog, but reads the buy log through the
     * five-argument dataLogService.a overload.
     */
    @CrossOrigin
    @GetMapping(value = "/data/buys", produces = MediaType.APPLICATION_JSON_VALUE)
    public String buyLog(
            @RequestParam(required = false) String token
            , @RequestParam(defaultValue = "0") int hashcode
            , @RequestParam(defaultValue = "0") int page
            , @RequestParam(defaultValue = "25") int perPage
            , @RequestParam(defaultValue = "") String searchTerm
            , @RequestParam(defaultValue = "NONE") n sort
            , @RequestParam(defaultValue = "ASCENDING") m sortDirection
            , HttpServletResponse response) {
        JsonArray jsonArray = dataLogService.a(page, perPage, searchTerm, sort, sortDirection);
        int newHash = jsonArray.hashCode();
        if (newHash == hashcode) {
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
            return "[]";
        }

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("hashcode", newHash);
        jsonObject.add("data", jsonArray);
        return e.getGsonFloatingPoint().toJson(jsonObject);
    }

    /**
     * Uses the same hash-polling contract for the signal log, with no sort options. The
     * three-argument dataLogService.a overload is used here. Request parameters bind by name, so
     * the order of searchTerm and perPage in the signature does not matter.
     */
    @CrossOrigin
    @GetMapping(value = "/data/signals", produces = MediaType.APPLICATION_JSON_VALUE)
    public String signalsLog(
            @RequestParam(required = false) String token
            , @RequestParam(defaultValue = "0") int hashcode
            , @RequestParam(defaultValue = "0") int page
            , @RequestParam(defaultValue = "") String searchTerm
            , @RequestParam(defaultValue = "25") int perPage
            , HttpServletResponse response) {
        JsonArray jsonArray = dataLogService.a(page, perPage, searchTerm);
        int newHash = jsonArray.hashCode();
        if (newHash == hashcode) {
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
            return "[]";
        }

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("hashcode", newHash);
        jsonObject.add("data", jsonArray);
        return e.getGsonFloatingPoint().toJson(jsonObject);
    }

    /**
     * Builds a fixed-order array of eleven {name, count} objects that the client can read by name.
     * Only PAIRS, WATCH_MODE, DCA, PENDING and DUST also carry a "totals" element from
     * dataLogService.b. Names for enum-backed entries come from name(); PBL, PENDING, BUYS, SALES
     * and SIGNALS are literal strings, so renaming either side changes the keys a client sees.
     */
    @CrossOrigin
    @GetMapping(value = "/data/position/count", produces = MediaType.APPLICATION_JSON_VALUE)
    public String positionCount(@RequestParam(required = false) String token) {
        JsonArray jsonArray = new JsonArray();
        JsonObject pbl = new JsonObject();
        pbl.addProperty("name", "PBL");
        // The count is the size of the same list that /data/pbl serializes, so the two endpoints
        // agree.
        pbl.addProperty("count", dataLogService.getPBL().size());
        jsonArray.add(pbl);

        JsonObject pairs = new JsonObject();
        pairs.addProperty("name", g.PAIRS.name());
        pairs.addProperty("count", dataLogService.a(g.PAIRS).size());
        pairs.add("totals", dataLogService.b(g.PAIRS));
        jsonArray.add(pairs);

        JsonObject watchmode = new JsonObject();
        watchmode.addProperty("name", g.WATCH_MODE.name());
        watchmode.addProperty("count", dataLogService.a(g.WATCH_MODE).size());
        watchmode.add("totals", dataLogService.b(g.WATCH_MODE));
        jsonArray.add(watchmode);

        JsonObject dca = new JsonObject();
        dca.addProperty("name", g.DCA.name());
        dca.addProperty("count", dataLogService.a(g.DCA).size());
        dca.add("totals", dataLogService.b(g.DCA));
        jsonArray.add(dca);

        JsonObject pending = new JsonObject();
        pending.addProperty("name", "PENDING");
        // The pending count comes from getPendingPosition(), while its totals come from
        // b(g.PENDING_DUMMY). That is the only entry whose count and totals use different calls.
        pending.addProperty("count", dataLogService.getPendingPosition().size());
        pending.add("totals", dataLogService.b(g.PENDING_DUMMY));
        jsonArray.add(pending);

        JsonObject buys = new JsonObject();
        buys.addProperty("name", "BUYS");
        // BUYS and SALES use the no-argument a() and b() results directly, not the size of a list.
        buys.addProperty("count", dataLogService.a());
        jsonArray.add(buys);

        JsonObject sales = new JsonObject();
        sales.addProperty("name", "SALES");
        sales.addProperty("count", dataLogService.b());
        jsonArray.add(sales);

        JsonObject dust = new JsonObject();
        dust.addProperty("name", g.DUST.name());
        dust.addProperty("count", dataLogService.a(g.DUST).size());
        dust.add("totals", dataLogService.b(g.DUST));
        jsonArray.add(dust);

        // RESERVED and REVERSAL report a count only, with no totals element.
        JsonObject reserved = new JsonObject();
        reserved.addProperty("name", g.RESERVED.name());
        reserved.addProperty("count", dataLogService.a(g.RESERVED).size());
        jsonArray.add(reserved);

        JsonObject reversal = new JsonObject();
        reversal.addProperty("name", g.REVERSAL.name());
        reversal.addProperty("count", dataLogService.getReversalPositions().size());
        jsonArray.add(reversal);

        JsonObject signals = new JsonObject();
        signals.addProperty("name", "SIGNALS");
        // The signal count comes from the no-argument c(), next to the paged signal log served by
        // signalsLog.
        signals.addProperty("count", dataLogService.c());
        jsonArray.add(signals);

        return e.getGsonFloatingPoint().toJson(jsonArray);
    }

    /**
     * Returns the full DCA list, with no paging or hash check. Its length matches the DCA count in
     * positionCount because both call dataLogService.a(g.DCA). The pairs, watch-mode, dust and
     * reserved endpoints below follow the same pattern with their own category.
     */
    @CrossOrigin
    @GetMapping(value = "/data/dca", produces = MediaType.APPLICATION_JSON_VALUE)
    public String dcaLog(@RequestParam(required = false) String token) {
        return e.getGsonFloatingPoint().toJson(dataLogService.a(g.DCA));
    }

    @CrossOrigin
    @GetMapping(value = "/data/pairs", produces = MediaType.APPLICATION_JSON_VALUE)
    public String pairsLog(@RequestParam(required = false) String token) {
        return e.getGsonFloatingPoint().toJson(dataLogService.a(g.PAIRS));
    }

    @CrossOrigin
    @GetMapping(value = "/data/watchmode", produces = MediaType.APPLICATION_JSON_VALUE)
    public String watchModeLog(@RequestParam(required = false) String token) {
        return e.getGsonFloatingPoint().toJson(dataLogService.a(g.WATCH_MODE));
    }

    @CrossOrigin
    @GetMapping(value = "/data/dust", produces = MediaType.APPLICATION_JSON_VALUE)
    public String dustLog(@RequestParam(required = false) String token) {
        return e.getGsonFloatingPoint().toJson(dataLogService.a(g.DUST));
    }

    @CrossOrigin
    @GetMapping(value = "/data/reserved", produces = MediaType.APPLICATION_JSON_VALUE)
    public String reservedLog(@RequestParam(required = false) String token) {
        return e.getGsonFloatingPoint().toJson(dataLogService.a(g.RESERVED));
    }

    /**
     * Reversal, pending and PBL lists come from dedicated getters rather than a(g.X), matching the
     * calls positionCount uses for their counts.
     */
    @CrossOrigin
    @GetMapping(value = "/data/reversal", produces = MediaType.APPLICATION_JSON_VALUE)
    public String reversalLog(@RequestParam(required = false) String token) {
        return e.getGsonFloatingPoint().toJson(dataLogService.getReversalPositions());
    }

    @CrossOrigin
    @GetMapping(value = "/data/pending", produces = MediaType.APPLICATION_JSON_VALUE)
    public String pendingLog(@RequestParam(required = false) String token) {
        return e.getGsonFloatingPoint().toJson(dataLogService.getPendingPosition());
    }

    @CrossOrigin
    @GetMapping(value = "/data/pbl", produces = MediaType.APPLICATION_JSON_VALUE)
    public String pblLog(@RequestParam(required = false) String token) {
        return e.getGsonFloatingPoint().toJson(dataLogService.getPBL());
    }

    @CrossOrigin
    @GetMapping(value = "/data/notification", produces = MediaType.APPLICATION_JSON_VALUE)
    public String notifications(@RequestParam(required = false) String token) {
        // Notifications come from the injected service instance, while heartbeats below come from
        // a static method on EvmeRoService.
        return e.a().toJson(evmeRoService.getNotifications());
    }

    @CrossOrigin
    @GetMapping(value = "/data/heartbeats", produces = MediaType.APPLICATION_JSON_VALUE)
    public String heartbeats(@RequestParam(required = false) String token) {
        return e.a().toJson(EvmeRoService.getHeartbeats());
    }

    @CrossOrigin
    @GetMapping(value = "/data/misc", produces = MediaType.APPLICATION_JSON_VALUE)
    public String misc(@RequestParam(required = false) String token) {
        // The service result is already JSON, so its toString() is returned without a second
        // serialization step; stats does the same.
        return dataService.getMiscData().toString();
    }

    @CrossOrigin
    @GetMapping(value = "/data/stats", produces = MediaType.APPLICATION_JSON_VALUE)
    public String stats(@RequestParam(required = false) String token) {
        return dataService.getStats().toString();
    }

    @CrossOrigin
    @GetMapping(value = "/data/properties", produces = MediaType.APPLICATION_JSON_VALUE)
    public String properties(
            @RequestParam(required = false) String token
            , HttpServletRequest request
            , @SessionAttribute(required = false) t sessionType) {
        // Passes the raw request and the optional session attribute straight through. sessionType
        // is null when the session has no such attribute.
        return dataService.a(request, sessionType).toString();
    }

    @CrossOrigin
    @GetMapping(value = "/errors/log", produces = MediaType.APPLICATION_JSON_VALUE)
    public String logFile(@RequestParam(required = false) String token) throws IOException {
        // Returns the error log text unchanged. Any IOException from the service is not caught
        // here.
        return dataService.getErrorLog();
    }

    @CrossOrigin
    @GetMapping(value = "/errors/log/zipped", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Resource> zippedLogFile(@RequestParam(required = false) String token) throws IOException {
        // When the service has no archive this is null, and the endpoint returns null instead of a
        // download.
        final Resource resource = dataService.getErrorLogZipped();
        if (resource == null) {
            return null;
        } else {
            // The seconds timestamp gives each download its own file name. Locale.US keeps the
            // formatting independent of the JVM default locale.
            String filename = String.format(Locale.US, "EvmeRoLog%s.zip", Util.getDateTimeSeconds());
            // The octet-stream type plus the attachment Content-Disposition header make browsers
            // save the body as a file rather than display it.
            return ResponseEntity.ok()
                    .contentType(MediaType.parseMediaType("application/octet-stream"))
                    .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + filename + "\"")
                    .body(resource);
        }
    }

    @CrossOrigin
    @GetMapping(value = "/feeder/log", produces = MediaType.APPLICATION_JSON_VALUE)
    public String feederLogFile(@RequestParam(required = false) String token) {
        // Unlike logFile, any exception here is caught and logged, and an empty string is
        // returned. A missing feeder log therefore gives an empty body rather than an error
        // response.
        try {
            return dataService.getFeederErrorLog();
        } catch (Exception e) {
            log.error("There was an error accessing the feeder log {}", e.getMessage());
            return "";
        }
    }

    @CrossOrigin
    @GetMapping(value = "/feeder/log/zipped", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Resource> zippedFeederLogFile(@RequestParam(required = false) String token) throws IOException {
        final Resource resource = dataService.getFeederErrorLogZipped();
        if (resource == null) {
            return null;
        } else {
            // Same response shape as the error-log archive, with its own name prefix and a
            // per-second timestamp.
            String filename = String.format(Locale.US, "PTFeederLog%s.zip", Util.getDateTimeSeconds());
            return ResponseEntity.ok()
                    .contentType(MediaType.parseMediaType("application/octet-stream"))
                    .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + filename + "\"")
                    .body(resource);
        }
    }

    /**
     * Picks the most recently modified regular file in data/backup whose name starts with "ptdb-",
     * ignoring case. Example: ptdb-a.zip changed at 10:00 and PTDB-b.zip at 11:00 gives
     * PTDB-b.zip. If no file matches, or the resolved resource does not exist, null is returned.
     * If data/backup itself is missing, the IOException from Files.list propagates.
     */
    @CrossOrigin
    @GetMapping(value = "/latest/backup/zipped", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Resource> latestBackup(@RequestParam(required = false) String token) throws IOException {
        Optional<Path> lastPathUpdated;
        // Files.list keeps a directory handle open while the stream is used. try-with-resources
        // closes it even if filtering throws.
        try (Stream<Path> paths = Files.list(Paths.get("data/backup"))) {
            lastPathUpdated = paths
                    .filter(f -> !Files.isDirectory(f))
                    .filter(f -> StringUtils.startsWithIgnoreCase(f.getFileName().toString(), "ptdb-"))
                    .max(Comparator.comparingLong(f -> f.toFile().lastModified()));
        }

        if (lastPathUpdated.isPresent()) {
            // The relative data/backup path resolves against the process working directory, so it
            // is made absolute before building the file: URL.
            Resource resource = resourceLoader.getResource("file:" + lastPathUpdated.get().toAbsolutePath());
            if (resource.exists()) {
                return ResponseEntity.ok()
                        .contentType(MediaType.parseMediaType("application/octet-stream"))
                        .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + resource.getFilename() + "\"")
                        .body(resource);
            }
        }
        return null;
    }

    /**
     * Packs every regular file in data/unaccounted into one zip and serves it as unaccounted.zip.
     * Each file is read as UTF-8 line by line and re-joined with "\n" after every line, so
     * "a\r\nb" becomes "a\nb\n". Subdirectories are skipped. An empty folder still produces a call
     * to Util.a with an empty map.
     */
    @CrossOrigin
    @GetMapping(value = "/unaccounted/zipped", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Resource> unAccountedFolder(@RequestParam(required = false) String token) throws Exception {
        // get all files from unaccounted folder
        Path path = Paths.get("data/unaccounted");
        // Entries are keyed by the bare file name. All names come from one directory listing, so
        // no entry overwrites another.
        HashMap<String, byte[]> zipEntries = new HashMap<>();
        try (Stream<Path> paths = Files.list(path)) {
            paths.filter(f -> !Files.isDirectory(f)).forEach(f -> {
                final Resource resource = resourceLoader.getResource("file:" + f.toAbsolutePath());
                if (resource.exists()) {
                    StringBuilder content = new StringBuilder();
                    try {
                        // LineIterator strips the line terminators and is closed by the inner try
                        // even when reading fails.
                        try (LineIterator it = FileUtils.lineIterator(resource.getFile(), "UTF-8")) {
                            while (it.hasNext()) {
                                String line = it.nextLine();
                                content.append(line).append("\n");
                            }
                        }
                    } catch (IOException e) {
                        // The forEach lambda cannot throw a checked exception, so the IOException
                        // is wrapped. It escapes the endpoint and aborts the whole download.
                        throw new UncheckedIOException(e);
                    }
                    zipEntries.put(f.toFile().getName(), content.toString().getBytes(StandardCharsets.UTF_8));
                }
            });
        }

        // The archive is written to a fixed path under data/backup, so each call reuses the same
        // file name.
        String zipFile = "data/backup/lastunaccounteddownload.zip";
        // The exists() check below depends on this call leaving a file at zipFile. If no file is
        // there, the endpoint returns null.
        Util.a(zipFile, zipEntries);

        Resource resource = resourceLoader.getResource("file:" + zipFile);
        String filename = "unaccounted.zip";
        if (resource.exists()) {
            return ResponseEntity.ok()
                    .contentType(MediaType.parseMediaType("application/octet-stream"))
                    .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + filename + "\"")
                    .body(resource);
        } else {
            return null;
        }
    }

    @CrossOrigin
    @GetMapping(value = "/health", produces = MediaType.APPLICATION_JSON_VALUE)
    public String healthCheck() {
        // Returns a constant without touching any service, so a reply only shows that the web
        // layer is answering.
        return "true";
    }

    @CrossOrigin
    @PostMapping("/globalSellOnlyMode")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void sellOnlyMode(@RequestParam(required = false) String token, @RequestParam boolean enabled) {
        // The body is empty because of NO_CONTENT; the flag is passed to
        // settingsService.a(boolean) as given.
        settingsService.a(enabled);
    }

    @CrossOrigin
    @PostMapping("/globalTradingEnabled")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void globalTradingEnabled(@RequestParam(required = false) String token, @RequestParam boolean enabled) {
        appPropertiesUtil.setGlobalTradingEnabled(enabled);
    }

    /**
     * Callers for whom permissionsUtil.a(sessionType) is true get only LANGUAGE and SKIN. Everyone
     * else gets every APPLICATION setting from the repository, with the exceptions handled below,
     * plus computed SUPPORT_ACCESS and TEST_MODE_BALANCE entries. Keys are the stored setting
     * names, which the POST endpoint matches against constant names of u.
     */
    @CrossOrigin
    @GetMapping(path = "/account/settings", produces = MediaType.APPLICATION_JSON_VALUE)
    public String account(@SessionAttribute(required = false) t sessionType) {
        JsonObject jsonObject = new JsonObject();
        if (permissionsUtil.a(sessionType)) {
            jsonObject.addProperty(u.LANGUAGE.name(), appPropertiesUtil.getLanguage());
            jsonObject.addProperty(u.SKIN.name(), appPropertiesUtil.getSkin());
        } else {
            // Inside this lambda, "return" acts like "continue": it drops only the current setting
            // from the response.
            repositoryService.a(v.APPLICATION).forEach(entity -> {
                if (entity.getName().equalsIgnoreCase(u.LICENSE.name())) {
                    // The license from appPropertiesUtil is shown as its first five characters,
                    // five asterisks and its last five characters. Example: "ABCDEFGHIJKLMN"
                    // becomes "ABCDE*****JKLMN". substring needs at least five characters, or it
                    // throws StringIndexOutOfBoundsException.
                    String partialMasked = String.format("%s*****%s", appPropertiesUtil.getLicense().substring(0, 5), appPropertiesUtil.getLicense().substring(appPropertiesUtil.getLicense().length() - 5));
                    jsonObject.addProperty(entity.getName(), partialMasked);
                } else if (entity.getName().equalsIgnoreCase(u.API_KEY.name())) {
                    return;
                } else if (entity.getName().equalsIgnoreCase(u.API_SECRET.name())) {
                    return;
                } else if (entity.getName().equalsIgnoreCase(u.UNIQUE_VERSION.name())) {
                    return;
                } else if (entity.getName().startsWith("PTN_") && !ConfigApi.isFullVersion()) {
                    return;
                } else if (entity.getName().equalsIgnoreCase(u.PORT.name()) && nl.allemex.pt.utils.g.forcePort) {
                    jsonObject.addProperty(entity.getName(), String.valueOf(nl.allemex.pt.utils.g.port));
                } else {
                    jsonObject.addProperty(entity.getName(), entity.getValue());
                }
            });
            // Reports "true" while the expiry stored in supportAccessCode is later than now. The
            // POST endpoint sets that expiry 60 minutes ahead to enable access, or 60 minutes back
            // to revoke it.
            jsonObject.addProperty(u.SUPPORT_ACCESS.name(), Boolean.toString(nl.allemex.pt.utils.g.supportAccessCode.getValue().isAfter(Util.getDateTime())));
            // add balance
            BigDecimal testModeBalance = BigDecimal.valueOf(evmeRoService.getBalanceForActiveMarket()).setScale(3, RoundingMode.HALF_DOWN);
            jsonObject.addProperty(u.TEST_MODE_BALANCE.name(), testModeBalance.toPlainString());
        }
        return e.getGsonFloatingPoint().toJson(jsonObject);
    }

    /**
     * Saves the application settings found in the JSON body. Constants of u are checked in
     * declaration order, and body keys that do not exactly match a constant name are ignored. Any
     * failed check sends 304 with a message and returns before the batch save. TEST_MODE_BALANCE
     * and SUPPORT_ACCESS take effect as soon as they are reached in the loop, so their changes
     * stay in place even if a later check rejects the request. After a successful save, the flags
     * choose which follow-up steps run.
     */
    @CrossOrigin
    @PostMapping(path = "/account/settings")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void account(
            @RequestBody(required = false) String json
            , HttpServletResponse response) throws IOException {
        // These start from the stored values, so the PEM, feeder-path and server-address checks
        // after the loop still apply when the body sends only one side of a pair.
        String keyStore = appPropertiesUtil.getKeyStore();
        String keyStoreType = appPropertiesUtil.getKeyStoreType();
        String ptFeederLocation = appPropertiesUtil.getPTFeederLocation();
        String serverAddress = appPropertiesUtil.getServerAddress();
        // Each flag is set when its key is present in the body, whether or not the value actually
        // differs. The flags are read only after the batch save.
        boolean marginChanged = false;
        boolean messagingChanged = false;
        boolean testModeChanged = false;
        boolean exchangeFeeChanged = false;

        JsonObject jsonObject = e.a().fromJson(json, JsonObject.class);
        List<SettingEntity> settingList = new ArrayList<>();
        // LICENSE, API_KEY, API_SECRET and UNIQUE_VERSION can never be written.
        // ADVANCED_NOTIFICATIONS and any PTN_ key are accepted only on a full version.
        for (u value : u.values()) {
            if (jsonObject.has(value.name())
                    && !value.equals(u.LICENSE)
                    && !value.equals(u.API_KEY)
                    && !value.equals(u.API_SECRET)
                    && !value.equals(u.UNIQUE_VERSION)
                    && (!value.equals(u.ADVANCED_NOTIFICATIONS) || ConfigApi.isFullVersion())
                    && (!value.name().startsWith("PTN_") || ConfigApi.isFullVersion())
            ) {
                JsonElement element = jsonObject.get(value.name());
                SettingEntity settingEntity = new SettingEntity();
                settingEntity.setName(value);
                settingEntity.setType(v.APPLICATION);

                // A JSON null is stored as "". A nested object is stored as its JSON text. Other
                // values are stored as trimmed strings, so " 8080 " is saved as "8080".
                if (!element.isJsonNull()) {
                    if (element.isJsonObject()) {
                        settingEntity.setValue(element.getAsJsonObject().toString());
                    } else {
                        settingEntity.setValue(StringUtils.trim(element.getAsString()));
                    }
                } else {
                    settingEntity.setValue("");
                }

                // save this for further checks
                if (value.equals(u.SSL_KEY_STORE)) {
                    keyStore = settingEntity.getValue();
                }
                if (value.equals(u.SSL_KEY_STORE_TYPE)) {
                    keyStoreType = settingEntity.getValue();
                }

                if (value.equals(u.MARGIN_TRADING)) {
                    marginChanged = true;
                }

                if (value.equals(u.PTFEEDER)) {
                    ptFeederLocation = settingEntity.getValue();
                }

                if (value.equals(u.TEST_MODE)) {
                    testModeChanged = true;
                }
                if (value.equals(u.EXCHANGE_FEE)) {
                    exchangeFeeChanged = true;
                }

                // A blank port is rejected. NumberUtils.toInt maps non-numeric text to 0, so "abc"
                // is checked as port 0. Checks run only when the new port differs from the current
                // one; a forced port blocks any change. Otherwise g.a checks the port against
                // serverAddress, which holds a new SERVER_ADDRESS only if that constant comes
                // earlier in u.
                if (value.equals(u.PORT)) {
                    if (StringUtils.isBlank(settingEntity.getValue())) {
                        response.sendError(HttpStatus.NOT_MODIFIED.value(), "Server port cannot be blank.");
                        return;
                    } else {
                        int newPort = NumberUtils.toInt(settingEntity.getValue());
                        int oldPort = appPropertiesUtil.getPort();
                        if (newPort != oldPort) {
                            if (nl.allemex.pt.utils.g.forcePort) {
                                response.sendError(HttpStatus.NOT_MODIFIED.value(), "You are not allowed to change port");
                                return;
                            } else {
                                Optional<String> errorMessage = nl.allemex.pt.utils.g.a(serverAddress, newPort);
                                if (errorMessage.isPresent()) {
                                    response.sendError(HttpStatus.NOT_MODIFIED.value(), errorMessage.get());
                                    return;
                                }
                            }
                        }
                    }
                }

                // A blank address is rejected at once. A non-blank one is checked after the loop,
                // unless it is 0.0.0.0.
                if (value.equals(u.SERVER_ADDRESS)) {
                    serverAddress = settingEntity.getValue();
                    if (StringUtils.isBlank(serverAddress)) {
                        response.sendError(HttpStatus.NOT_MODIFIED.value(), "Server address cannot be blank. Use default 0.0.0.0");
                        return;
                    }
                }

                // g.b returns an error message for a context path it rejects; an empty Optional
                // lets the value through.
                if (value.equals(u.CONTEXT_PATH)) {
                    Optional<String> errorMessage = nl.allemex.pt.utils.g.b(settingEntity.getValue());
                    if (errorMessage.isPresent()) {
                        response.sendError(HttpStatus.NOT_MODIFIED.value(), errorMessage.get());
                        return;
                    }
                }

                // Any of these eight chat or token keys in the body causes messagingService.a() to
                // run after saving.
                if (value.equals(u.TELEGRAM_CHAT_1)
                        || value.equals(u.TELEGRAM_CHAT_2)
                        || value.equals(u.TELEGRAM_TOKEN_1)
                        || value.equals(u.TELEGRAM_TOKEN_2)
                        || value.equals(u.DISCORD_CHAT_1)
                        || value.equals(u.DISCORD_CHAT_2)
                        || value.equals(u.DISCORD_TOKEN_1)
                        || value.equals(u.DISCORD_TOKEN_2)
                ) {
                    messagingChanged = true;
                }

                // A non-blank balance is written at once as the active market's
                // TestModeBalanceEntity, with the other two amounts set to zero. Text that is not
                // a number makes new BigDecimal throw NumberFormatException. The setting itself is
                // still added to the batch below.
                if (value.equals(u.TEST_MODE_BALANCE) && StringUtils.isNotBlank(settingEntity.getValue())) {
                    BigDecimal testModeBalance = new BigDecimal(settingEntity.getValue());
                    repositoryService.a(new TestModeBalanceEntity(EvmeRoService.getActiveMarket(), new CompleteBalance("", testModeBalance, BigDecimal.ZERO, BigDecimal.ZERO, null)));
                }

                // SUPPORT_ACCESS only replaces the shared pair in g and is never saved with the
                // batch. "true" creates a 15-character alphanumeric code valid for 60 minutes and
                // logs it. Any other value installs a 50-character code that expired 60 minutes
                // ago, so GET reports the flag as false.
                if (value.equals(u.SUPPORT_ACCESS)) {
                    nl.allemex.pt.utils.g.supportAccessCode = new ImmutablePair<String, LocalDateTime>(RandomStringUtils.random(50, 0, 0, true, true, null, SECURE_RANDOM), Util.getDateTime().plusMinutes(60));
                    if (Boolean.parseBoolean(settingEntity.getValue())) {
                        // activate access
                        nl.allemex.pt.utils.g.supportAccessCode = new ImmutablePair<String, LocalDateTime>(RandomStringUtils.random(15, 0, 0, true, true, null, SECURE_RANDOM), Util.getDateTime().plusMinutes(60));
                        log.info("Please give this access code to support: {}", nl.allemex.pt.utils.g.supportAccessCode.getKey());
                    } else {
                        // expire
                        nl.allemex.pt.utils.g.supportAccessCode = new ImmutablePair<String, LocalDateTime>(RandomStringUtils.random(50, 0, 0, true, true, null, SECURE_RANDOM), Util.getDateTime().minusMinutes(60));
                    }
                } else {
                    // Every other accepted key is collected and saved in one repositoryService.j
                    // call, but only after the checks below pass.
                    settingList.add(settingEntity);
                }
            }
        }

        // The PEM rule passes if both values are blank, if the type does not contain "PEM", or if
        // the key store ends in ".properties". Example: type "PEM" with key store "cert.pem" is
        // rejected, and type "PEM" with "ssl.properties" passes. A PEM type with a blank key store
        // is also rejected.
        if (!StringUtils.isNotBlank(keyStore) && !StringUtils.isNotBlank(keyStoreType)) {
            // all good
        } else if (!StringUtils.containsIgnoreCase(keyStoreType, "PEM")) {
            // all good
        } else if (StringUtils.endsWithIgnoreCase(keyStore, ".properties")) {
            // all good
        } else {
            response.sendError(HttpStatus.NOT_MODIFIED.value(), "When using PEM you must define it in a .properties file");
            return;
        }

        // A non-blank feeder location must end in "/" or "\". It is then passed through Util.a,
        // and pt-feeder.dll must exist under the result. The check uses the stored location when
        // the body does not send one.
        if (StringUtils.isNotBlank(ptFeederLocation) && !ptFeederLocation.endsWith("/") && !ptFeederLocation.endsWith("\\")) {
            response.sendError(HttpStatus.NOT_MODIFIED.value(), "Please add a trailing slash to PTFeeder location");
            return;
        } else if (StringUtils.isNotBlank(ptFeederLocation)) {
            // make sure this is an actual pt-feeder
            String sanitizedPath = Util.a(ptFeederLocation, "/", "");
            String pathToExe = sanitizedPath + "/pt-feeder.dll";
            File file = new File(pathToExe);
            if (!file.exists()) {
                response.sendError(HttpStatus.NOT_MODIFIED.value(), "This is not a valid PTFeeder location");
                return;
            }
        }

        if (StringUtils.isNotBlank(serverAddress) && !serverAddress.equalsIgnoreCase("0.0.0.0")) {
            Optional<String> errorMessage = configApi.a(serverAddress);
            if (errorMessage.isPresent()) {
                response.sendError(HttpStatus.NOT_MODIFIED.value(), errorMessage.get());
                return;
            }
        }

        // persist to data
        repositoryService.j(settingList);
        // The follow-up steps below read isTestMode() and getExchangeFee() from appPropertiesUtil,
        // so they run after this call and the batch save.
        appPropertiesUtil.a();

        if (marginChanged) {
            // Runs whenever MARGIN_TRADING was present in the body.
            evmeRoService.a(false);
        }

        if (testModeChanged) {
            // Copies the saved test-mode flag into the static EvmeRoService state before
            // repositoryService.q() runs.
            EvmeRoService.setTestMode(appPropertiesUtil.isTestMode());
            repositoryService.q();
            // after a potential switch to live we check for warnings
            if (!appPropertiesUtil.isTestMode()) {
                // Only when the new mode is live on a leverage exchange is a restart message
                // issued through EvmeRoService.o.
                if (EvmeRoService.isLeverageExchange()) {
                    EvmeRoService.o("Please restart your bot after switching to LIVE");
                }
            }
        }

        if (messagingChanged) {
            messagingService.a();
        }

        if (exchangeFeeChanged) {
            // Pushes the saved fee into the static EvmeRoService setting.
            EvmeRoService.setCustomExchangeFee(appPropertiesUtil.getExchangeFee());
        }

    }

    @CrossOrigin
    @PostMapping("/newsfeed/mark")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void markNewsFeed() {
        // Records the current time as the last-read mark, then calls appPropertiesUtil.b(). The
        // notification mark below uses the same pair of calls.
        appPropertiesUtil.setLastNewsFeedDate(Util.getDateTimeSeconds());
        appPropertiesUtil.b();
    }

    @CrossOrigin
    @PostMapping("/notification/mark")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void markNotification() {
        appPropertiesUtil.setLastNotificationDate(Util.getDateTimeSeconds());
        appPropertiesUtil.b();
    }

    @CrossOrigin
    @GetMapping(path = "/assistant/list", produces = MediaType.APPLICATION_JSON_VALUE)
    public String assistantList() {
        // Sends the license and the stored general password to assistantApi.a and returns its
        // LicenseInfo as JSON.
        LicenseInfo licenseInfo = assistantApi.a(appPropertiesUtil.getLicense(), repositoryService.getGeneralData().getPassword());
        return e.a().toJson(licenseInfo);
    }

    @CrossOrigin
    @PostMapping(path = "/assistant/apikey/add")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void assistantAddKey(
            @RequestParam String apiKey
            , HttpServletResponse response) throws IOException {
        // An error message from assistantApi becomes a 304 reply with that text. Otherwise the
        // NO_CONTENT status applies. Key removal below follows the same pattern through
        // assistantApi.c.
        Optional<String> errorMessage = assistantApi.b(appPropertiesUtil.getLicense(), apiKey);
        if (errorMessage.isPresent()) {
            response.sendError(HttpStatus.NOT_MODIFIED.value(), errorMessage.get());
        }
    }

    @CrossOrigin
    @PostMapping(path = "/assistant/apikey/remove")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void assistantRemoveKey(
            @RequestParam String apiKey
            , HttpServletResponse response) throws IOException {
        Optional<String> errorMessage = assistantApi.c(appPropertiesUtil.getLicense(), apiKey);
        if (errorMessage.isPresent()) {
            response.sendError(HttpStatus.NOT_MODIFIED.value(), errorMessage.get());
        }
    }

    @CrossOrigin
    @PostMapping(path = "/assistant/redeem")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void assistantRedeemVoucher(
            @RequestParam E voucherType
            , @RequestParam String voucherCode
            , HttpServletResponse response) throws IOException {
        String password = repositoryService.getGeneralData().getPassword();

        // The license, stored password, voucher type and code are passed together.
        Optional<String> errorMessage = assistantApi.a(appPropertiesUtil.getLicense(), password, voucherType, voucherCode);
        if (errorMessage.isPresent()) {
            response.sendError(HttpStatus.NOT_MODIFIED.value(), errorMessage.get());
        }
        // configApi.f() runs whether or not the redemption returned an error.
        configApi.f();
    }

    @CrossOrigin
    @PostMapping("/messaging/testmessage")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void messagingTestMessage(h platform, String token, String chatId, HttpServletResponse response) throws IOException {
        Optional<String> errorMessage = messagingService.a(platform, token, chatId);
        if (errorMessage.isPresent()) {
            response.sendError(HttpStatus.NOT_MODIFIED.value(), errorMessage.get());
        }
    }

    @CrossOrigin
    @PostMapping("/balance/reserve")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void reserveAmount(
            String currencyPair
            , double amount
            , HttpServletResponse response) throws IOException {
        // Reserving is refused on leverage exchanges. Otherwise actionService.a runs with a null
        // third argument, and any error becomes a 304 reply.
        if (EvmeRoService.isLeverageExchange()) {
            response.sendError(HttpStatus.NOT_MODIFIED.value(), "This action is not supported on this exchange");
        } else {
            Optional<String> errorMessage = actionService.a(currencyPair, amount, null);
            if (errorMessage.isPresent()) {
                response.sendError(HttpStatus.NOT_MODIFIED.value(), errorMessage.get());
            }
        }

    }

    @CrossOrigin
    @PostMapping("/balance/release")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void releaseAmount(
            String currencyPair
            , double amount
            , HttpServletResponse response) throws IOException {
        // Release uses the two-argument actionService.a overload and has no leverage-exchange
        // check.
        Optional<String> errorMessage = actionService.a(currencyPair, amount);
        if (errorMessage.isPresent()) {
            response.sendError(HttpStatus.NOT_MODIFIED.value(), errorMessage.get());
        }
    }

    @CrossOrigin
    @PostMapping("/reversal/remove")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void reversalRemovePosition(int reversalPositionId) {
        // The id is boxed so the Integer overload of repositoryService.a is chosen. A success
        // message is logged after that call returns.
        repositoryService.a(Integer.valueOf(reversalPositionId));
        log.info("Reversal position deleted");
    }

    @CrossOrigin
    @ResponseBody
    @PostMapping("/hotconfig/save")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void saveHotconfig(HttpServletResponse response, String propertyName, String value) {
        // Wraps one name/value pair in a b_2. When settingsService.a returns false, the status
        // becomes 304, with no message.
        b_2 hotconfig = new b_2();
        hotconfig.put(propertyName, value);
        if (!settingsService.a(hotconfig)) {
            response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
        }
    }

    @CrossOrigin
    @ResponseBody
    @GetMapping("/sso/token")
    public String managerSSOToken() {
        JsonObject resultJson = new JsonObject();
        // Creates a 50-character alphanumeric token from SECURE_RANDOM and appends it to the
        // shared ssoTokenList. Nothing here removes tokens, so the list grows with each call. The
        // token is returned as {"token": ...}.
        String token = RandomStringUtils.random(50, 0, 0, true, true, null, SECURE_RANDOM);
        nl.allemex.pt.utils.g.ssoTokenList.add(token);
        resultJson.addProperty("token", token);
        return resultJson.toString();
    }

    @CrossOrigin
    @GetMapping("/data/exchanges")
    public String exchanges() {
        List<JsonObject> exchanges = new ArrayList<>();
        // This equals check is case-sensitive. With the exact value every Exchanges constant
        // except EMPTY is listed; otherwise only the licensed exchange is listed.
        if (nl.allemex.pt.utils.g.licenseInfo.getExchange().equals("MULTIEXCHANGE")) {
            // add exchanges
            for (Exchanges value : Exchanges.values()) {
                if (!value.equals(Exchanges.EMPTY)) {
                    exchanges.add(nl.allemex.pt.utils.g.a(value));
                }
            }
        } else {
            // add normal exchange
            exchanges.add(nl.allemex.pt.utils.g.a(Exchanges.getEnum(nl.allemex.pt.utils.g.licenseInfo.getExchange())));
            // For this one licensed exchange name, matched without case, two futures entries are
            // added next to the licensed exchange.
            if (nl.allemex.pt.utils.g.licenseInfo.getExchange().equalsIgnoreCase("BINANCE")) {
                exchanges.add(nl.allemex.pt.utils.g.a(Exchanges.BINANCEFUTURES));
                exchanges.add(nl.allemex.pt.utils.g.a(Exchanges.BINANCEFUTURESCOIN));
            }
        }

        // Entries are sorted by their "name" string, which each object returned by g.a must
        // contain. A missing "name" would throw here.
        exchanges.sort(Comparator.comparing(item -> item.get("name").getAsString()));

        JsonArray jsonArray = new JsonArray();
        exchanges.forEach(jsonArray::add);

        return jsonArray.toString();
    }

    @CrossOrigin
    @GetMapping("/data/timezones")
    public String timezones() {
        JsonArray jsonArray = new JsonArray();
        // Each entry of timeZones becomes a {key, value} object, in the map's own iteration order.
        nl.allemex.pt.utils.g.timeZones.forEach((x, y) -> {
            JsonObject obj = new JsonObject();
            obj.addProperty("key", x);
            obj.addProperty("value", y);
            jsonArray.add(obj);
        });
        return jsonArray.toString();
    }

    @CrossOrigin
    @GetMapping("/data/configs")
    public String configs() {
        JsonObject returnObj = new JsonObject();
        // The available configs are copied and sorted so the response order is stable.
        List<String> availableConfigs = new ArrayList<>(ConfigApi.getAvailableConfigs()).stream().sorted().collect(Collectors.toList());
        // Keeps a public config unless its name starts with "public-EvmeRo". Names with that
        // prefix are kept only when their lower-cased form contains "signals_template". The prefix
        // check is case-sensitive, while the template check is not.
        List<String> signalConfigs = new ArrayList<>(ConfigApi.getPublicConfigs()).stream().filter(config -> !config.startsWith("public-EvmeRo") || config.toLowerCase(Locale.ROOT).contains("signals_template")).sorted(Comparator.comparing(String::toString)).collect(Collectors.toList());
        List<String> publicConfigs = new ArrayList<>();
        // SIGNAL licenses get an empty public list. Other licenses get every public config not
        // already in signalConfigs, so the two lists never share an entry.
        if (!ConfigApi.getLicenseType().equals(LicenseType.SIGNAL)) {
            publicConfigs = new ArrayList<>(ConfigApi.getPublicConfigs()).stream().filter(config -> !signalConfigs.contains(config)).sorted(Comparator.comparing(String::toString)).collect(Collectors.toList());
        }
        returnObj.add("availableConfigs", e.a().toJsonTree(availableConfigs));
        returnObj.add("publicConfigs", e.a().toJsonTree(publicConfigs));
        returnObj.add("signalConfigs", e.a().toJsonTree(signalConfigs));
        return returnObj.toString();
    }

    @CrossOrigin
    @GetMapping(value = "/report/download", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Resource> reportsLatest(
            @RequestParam(required = false) String token
            , k type
            , @RequestParam(defaultValue = "0") int offset
    ) throws IOException {
        // dataService.a picks the report from the type and offset; offset defaults to 0. The
        // download is named after the resource's own file name, and a null resource returns null.
        final Resource resource = dataService.a(type, offset);
        if (resource == null) {
            return null;
        } else {
            String filename = resource.getFilename();
            return ResponseEntity.ok()
                    .contentType(MediaType.parseMediaType("application/octet-stream"))
                    .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + filename + "\"")
                    .body(resource);
        }
    }

}
