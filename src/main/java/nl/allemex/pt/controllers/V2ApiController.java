/*
 * Serves the web UI's JSON data and file downloads under /api/v2, and applies account settings
 * changes sent back from it. Read endpoints mostly pass results from DataLogService, DataService
 * and EvmeRoService through to Gson. The paged log endpoints add a content hash so a client can
 * skip unchanged pages. Writes go through SettingsService, RepositoryService, AppPropertiesUtil
 * and the static GlobalState. The settings POST gathers values, checks them, saves them, and only
 * then reloads properties and reinitialises the affected services in that order.
 */
package nl.allemex.pt.controllers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evmero.data.core.Exchanges;
import com.evmero.data.dto.generic.CompleteBalance;

import io.swagger.v3.oas.annotations.tags.Tag;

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
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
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
import nl.allemex.pt.utils.CaseInsensitiveProperties;
import nl.allemex.pt.utils.ConfigApi;
import nl.allemex.pt.utils.GlobalState;
import nl.allemex.pt.utils.GsonProvider;
import nl.allemex.pt.utils.PTAssistantApi;
import nl.allemex.pt.utils.PermissionsUtil;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.types.ConfigKey2;
import nl.allemex.pt.utils.types.ConfigKey;
import nl.allemex.pt.utils.types.ConfigScope;
import nl.allemex.pt.utils.types.ConfigSection;
import nl.allemex.pt.utils.types.HistoryType;
import nl.allemex.pt.utils.types.LogCategory;
import nl.allemex.pt.utils.types.NotificationChannel;
import nl.allemex.pt.utils.types.PairCategory;
import nl.allemex.pt.utils.types.SortField;
import nl.allemex.pt.utils.types.SortOrder;
import nl.allemex.pt.utils.types.UpgradeReason;
import nl.allemex.pt.utils.types.UserRole;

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
@Tag(name = "V2 API", description = "Get all UI data")
@RequestMapping("/api/v2")
public class V2ApiController {

  private static final Logger log = LogManager.getLogger(V2ApiController.class);

  // Source of randomness for access codes and tokens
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

  @Autowired
  private ResourceLoader resourceLoader;

  @Autowired
  private PermissionsUtil permissionsUtil;

  /**
   * Returns one page of sell history wrapped as {"hashcode", "data"}. The client echoes the last
   * hashcode it received. If the rebuilt page hashes to the same value, the body is "[]" with
   * status 204, so the client keeps its copy. The default 0 only makes a 204 possible if a page
   * really hashes to 0.
   */
  @CrossOrigin
  @GetMapping(value = "/data/sales", produces = MediaType.APPLICATION_JSON_VALUE)
  public String salesLog(
      @RequestParam(required=false) String token,
      @RequestParam(defaultValue="0") int hashcode,
      @RequestParam(defaultValue="0") int page, 
      @RequestParam(defaultValue="25") int perPage, 
      @RequestParam(defaultValue="") String searchTerm, 
      @RequestParam(defaultValue="NONE") SortField sort, 
      @RequestParam(defaultValue="ASCENDING") SortOrder sortDirection, 
      HttpServletResponse response) {
    JsonArray array =  dataLogService.getSellHistoryJson(page, perPage, searchTerm, sort, sortDirection);
    // Gson elements hash by content, so the hash changes when any field value in the page changes,
    // not only when rows are added or removed.
    int hashCode = array.hashCode();
    
    if (hashCode == hashcode) {
      // Setting the status directly keeps the "[]" body. The unchanged case is signalled by the
      // 204 status, not by the body.
      response.setStatus(204);
      return "[]";
    }
    
    JsonObject jsonResponse = new JsonObject();
    jsonResponse.addProperty("hashcode", hashCode);
    jsonResponse.add("data", array);
    
    return GsonProvider.getGsonFloatingPoint().toJson(jsonResponse);
  }

  /**
   * Same hash-and-204 protocol as salesLog, applied to the buy history with the same paging,
   * search and sort parameters.
   */
  @CrossOrigin
  @GetMapping(value = "/data/buys", produces = MediaType.APPLICATION_JSON_VALUE)
  public String buyLog(
      @RequestParam(required=false) String token,
      @RequestParam(defaultValue="0") int hashcode,
      @RequestParam(defaultValue="0") int page, 
      @RequestParam(defaultValue="25") int perPage, 
      @RequestParam(defaultValue="") String searchTerm, 
      @RequestParam(defaultValue="NONE") SortField sort, 
      @RequestParam(defaultValue="ASCENDING") SortOrder sortDirection,
      HttpServletResponse response) {
    JsonArray array = dataLogService.getBuyHistoryJson(page, perPage, searchTerm, sort, sortDirection);
    int hashCode = array.hashCode();
    
    if (hashCode == hashcode) {
      response.setStatus(204);
      return "[]";
    }
    
    JsonObject jsonResponse = new JsonObject();
    jsonResponse.addProperty("hashcode", hashCode);
    jsonResponse.add("data", array);
    
    return GsonProvider.getGsonFloatingPoint().toJson(jsonResponse);
  }

  /**
   * Same hash-and-204 protocol as salesLog, for the signal log, which takes no sort field or
   * direction. The parameters are bound by name, so perPage coming after searchTerm in the
   * signature changes nothing.
   */
  @CrossOrigin
  @GetMapping(value = "/data/signals",  produces = MediaType.APPLICATION_JSON_VALUE)
  public String signalsLog(
      @RequestParam(required=false) String token,
      @RequestParam(defaultValue="0") int hashcode,
      @RequestParam(defaultValue="0") int page, 
      @RequestParam(defaultValue="") String searchTerm, 
      @RequestParam(defaultValue="25") int perPage,
      HttpServletResponse response) {
    
    JsonArray array = dataLogService.getSignalLogJson(page, perPage, searchTerm);
    int hashCode = array.hashCode();
    
    if (hashCode == hashcode) {
      response.setStatus(204);
      return "[]";
    }
    
    JsonObject jsonResponse = new JsonObject();
    jsonResponse.addProperty("hashcode", hashCode);
    jsonResponse.add("data", array);
    
    return GsonProvider.getGsonFloatingPoint().toJson(jsonResponse);
  }

  /**
   * Builds a fixed-order array of eleven {name, count} entries for the UI's tab counters. Five of
   * them (PAIRS, WATCH_MODE, DCA, PENDING, DUST) also carry "totals" from getTotalsByType. Names
   * come from PairCategory where one is used; the others are literal strings, so renaming an enum
   * constant changes the JSON name the client sees.
   */
  @CrossOrigin
  @GetMapping(value = "/data/position/count",  produces = MediaType.APPLICATION_JSON_VALUE)
  public String positionCount(@RequestParam(required=false) String token) {
    
    JsonArray array = new JsonArray();
    
    // PBL has no PairCategory entry here; its count is the size of the list that getPBL returns.
    JsonObject jsonPBL = new JsonObject();
    jsonPBL.addProperty("name", "PBL");
    jsonPBL.addProperty("count", dataLogService.getPBL().size());
    array.add(jsonPBL);
    
    JsonObject jsonPAIRS = new JsonObject();
    jsonPAIRS.addProperty("name", PairCategory.PAIRS.name());
    jsonPAIRS.addProperty("count", dataLogService.getPositionsJson(PairCategory.PAIRS).size());
    jsonPAIRS.add("totals", dataLogService.getTotalsByType(PairCategory.PAIRS));
    array.add(jsonPAIRS);

    JsonObject jsonWATCHMODE = new JsonObject();
    jsonWATCHMODE.addProperty("name", PairCategory.WATCH_MODE.name());
    jsonWATCHMODE.addProperty("count", dataLogService.getPositionsJson(PairCategory.WATCH_MODE).size());
    jsonWATCHMODE.add("totals", dataLogService.getTotalsByType(PairCategory.WATCH_MODE));
    array.add(jsonWATCHMODE);
    
    JsonObject jsonDCA = new JsonObject();
    jsonDCA.addProperty("name", PairCategory.DCA.name());
    jsonDCA.addProperty("count", dataLogService.getPositionsJson(PairCategory.DCA).size());
    jsonDCA.add("totals", dataLogService.getTotalsByType(PairCategory.DCA));
    array.add(jsonDCA);
    
    // The entry is exposed as "PENDING". Its count comes from getPendingPosition, but its totals
    // use the PENDING_DUMMY category, so the two numbers come from different service calls.
    JsonObject jsonPENDING_DUMMY = new JsonObject();
    jsonPENDING_DUMMY.addProperty("name", "PENDING");
    jsonPENDING_DUMMY.addProperty("count", dataLogService.getPendingPosition().size());
    jsonPENDING_DUMMY.add("totals", dataLogService.getTotalsByType(PairCategory.PENDING_DUMMY));
    array.add(jsonPENDING_DUMMY);

    // The buy, sell and signal counters use dedicated count methods rather than the size of a
    // page, so they reflect the whole log regardless of paging.
    JsonObject jsonBUYLOG = new JsonObject();
    jsonBUYLOG.addProperty("name", "BUYS");
    jsonBUYLOG.addProperty("count", dataLogService.getBuyLogCount());
    array.add(jsonBUYLOG);
    
    JsonObject jsonSELLLOG = new JsonObject();
    jsonSELLLOG.addProperty("name", "SALES");
    jsonSELLLOG.addProperty("count", dataLogService.getSellLogCount());

    array.add(jsonSELLLOG);
    
    JsonObject jsonDUST = new JsonObject();
    jsonDUST.addProperty("name", PairCategory.DUST.name());
    jsonDUST.addProperty("count", dataLogService.getPositionsJson(PairCategory.DUST).size());
    jsonDUST.add("totals", dataLogService.getTotalsByType(PairCategory.DUST));
    array.add(jsonDUST);
    
    // RESERVED and REVERSAL report a count only, with no totals object.
    JsonObject jsonRESERVED = new JsonObject();
    jsonRESERVED.addProperty("name", PairCategory.RESERVED.name());
    jsonRESERVED.addProperty("count", dataLogService.getPositionsJson(PairCategory.RESERVED).size());
    array.add(jsonRESERVED);
    
    JsonObject jsonREVERSAL = new JsonObject();
    jsonREVERSAL.addProperty("name", PairCategory.REVERSAL.name());
    jsonREVERSAL.addProperty("count", dataLogService.getReversalPositions().size());
    array.add(jsonREVERSAL);

    JsonObject jsonSIGNALS = new JsonObject();
    jsonSIGNALS.addProperty("name", "SIGNALS");
    jsonSIGNALS.addProperty("count", dataLogService.getSignalLogCount());
    array.add(jsonSIGNALS);

    return GsonProvider.getGsonFloatingPoint().toJson(array);
  }
  
  /**
   * Returns the full DCA position list, unpaged and without the hashcode wrapper that the log
   * endpoints use.
   */
  @CrossOrigin
  @GetMapping(value = "/data/dca", produces = MediaType.APPLICATION_JSON_VALUE)
  public String dcaLog(@RequestParam(required=false) String token) {
    return GsonProvider.getGsonFloatingPoint().toJson(dataLogService.getPositionsJson(PairCategory.DCA));
  }
  
  /**
   * Full PAIRS position list, serialized the same way as the DCA list.
   */
  @CrossOrigin
  @GetMapping(value = "/data/pairs", produces = MediaType.APPLICATION_JSON_VALUE)
  public String pairsLog(@RequestParam(required=false) String token) {
    return GsonProvider.getGsonFloatingPoint().toJson(dataLogService.getPositionsJson(PairCategory.PAIRS));
  }

  /**
   * Full WATCH_MODE position list.
   */
  @CrossOrigin
  @GetMapping(value = "/data/watchmode", produces = MediaType.APPLICATION_JSON_VALUE)
  public String watchModeLog(@RequestParam(required=false) String token) {
    return GsonProvider.getGsonFloatingPoint().toJson(dataLogService.getPositionsJson(PairCategory.WATCH_MODE));
  }
  
  /**
   * Full DUST position list.
   */
  @CrossOrigin
  @GetMapping(value = "/data/dust", produces = MediaType.APPLICATION_JSON_VALUE)
  public String dustLog(@RequestParam(required=false) String token) {
    return GsonProvider.getGsonFloatingPoint().toJson(dataLogService.getPositionsJson(PairCategory.DUST));
  }

  /**
   * Full RESERVED position list.
   */
  @CrossOrigin
  @GetMapping(value = "/data/reserved", produces = MediaType.APPLICATION_JSON_VALUE)
  public String reservedLog(@RequestParam(required=false) String token) {
    return GsonProvider.getGsonFloatingPoint().toJson(dataLogService.getPositionsJson(PairCategory.RESERVED));
  }

  /**
   * Reversals come from getReversalPositions, not getPositionsJson, matching the source
   * positionCount uses for the REVERSAL count.
   */
  @CrossOrigin
  @GetMapping(value = "/data/reversal", produces = MediaType.APPLICATION_JSON_VALUE)
  public String reversalLog(@RequestParam(required=false) String token) {
    return GsonProvider.getGsonFloatingPoint().toJson(dataLogService.getReversalPositions());
  }
  
  /**
   * Pending positions come from getPendingPosition, the same list positionCount counts under
   * "PENDING".
   */
  @CrossOrigin
  @GetMapping(value = "/data/pending", produces = MediaType.APPLICATION_JSON_VALUE)
  public String pendingLog(@RequestParam(required=false) String token) {
    return GsonProvider.getGsonFloatingPoint().toJson(dataLogService.getPendingPosition());
  }
  
  /**
   * The PBL list here is the same one whose size positionCount reports.
   */
  @CrossOrigin
  @GetMapping(value = "/data/pbl", produces = MediaType.APPLICATION_JSON_VALUE)
  public String pblLog(@RequestParam(required=false) String token) {
    return GsonProvider.getGsonFloatingPoint().toJson(dataLogService.getPBL());
  }

  /**
   * Notifications are read from the injected service instance and serialized with the plain Gson
   * instance, not the floating-point one used for positions.
   */
  @CrossOrigin
  @GetMapping(value = "/data/notification", produces = MediaType.APPLICATION_JSON_VALUE)
  public String notifications(@RequestParam(required=false) String token) {
    return GsonProvider.getGson().toJson(evmeRoService.getNotifications());
  }

  /**
   * Heartbeats are read through a static accessor on EvmeRoService, so they do not depend on the
   * injected instance.
   */
  @CrossOrigin
  @GetMapping(value = "/data/heartbeats", produces = MediaType.APPLICATION_JSON_VALUE)
  public String heartbeats(@RequestParam(required=false) String token) {
    return GsonProvider.getGson().toJson(EvmeRoService.getHeartbeats());
  }
  
  @CrossOrigin
  @GetMapping(value = "/data/misc", produces = MediaType.APPLICATION_JSON_VALUE)
  public String misc(@RequestParam(required=false) String token) {
    // The service's object is sent as its own toString output, so its formatting decides the JSON
    // the client gets.
    return dataService.getMiscData().toString();
  }

  @CrossOrigin
  @GetMapping(value = "/data/stats", produces = MediaType.APPLICATION_JSON_VALUE)
  public String stats(@RequestParam(required=false) String token) {
    return dataService.getStats().toString();
  }

  /**
   * The client config depends on the request and the session's role. The role may be null when no
   * session attribute is set, and getClientConfig receives it as is.
   */
  @CrossOrigin
  @GetMapping(value = "/data/properties", produces = MediaType.APPLICATION_JSON_VALUE)
  public String properties(@RequestParam(required=false) String token, HttpServletRequest request, @SessionAttribute(required = false) UserRole sessionType) {
    return dataService.getClientConfig(request, sessionType).toString();
  }

  @CrossOrigin
  @GetMapping(value = "/errors/log", produces = MediaType.APPLICATION_JSON_VALUE)
  public String logFile(@RequestParam(required=false) String token) throws IOException {
    // Returns the error log text as produced by the service. An IOException propagates out of the
    // handler, unlike the feeder log endpoint below.
    return dataService.getErrorLog();
  }
  
  /**
   * Sends the zipped error log as a download. When the service has no resource, the method returns
   * null instead of building a response entity.
   */
  @CrossOrigin
  @GetMapping(value = "/errors/log/zipped", produces = MediaType.APPLICATION_JSON_VALUE)
  public ResponseEntity<Resource> zippedLogFile(@RequestParam(required=false) String token) throws IOException {
    Resource resource = dataService.getErrorLogZipped();

    if (resource == null) {
      return null;
    }
    
    // Locale.US keeps the formatting of the timestamp in the file name independent of the server's
    // default locale.
    String fileName = String.format(Locale.US, "EvmeRoLog%s.zip", Util.getDateTimeSeconds());

    return ResponseEntity.ok()
        .contentType(MediaType.parseMediaType("application/octet-stream"))
        .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + fileName + "\"")
        .body(resource);
  }
  
  /**
   * Any failure reading the feeder log is logged with its message only and answered with an empty
   * string. The UI therefore sees an empty log rather than an error status.
   */
  @CrossOrigin
  @GetMapping(value = "/feeder/log", produces = MediaType.APPLICATION_JSON_VALUE)
  public String feederLogFile(@RequestParam(required=false) String token) {
    try {
      return dataService.getFeederErrorLog();
    } catch (Exception e) {
      log.error("There was an error accessing the feeder log {}", e.getMessage());
      return "";
    }
  }

  /**
   * Same download pattern as zippedLogFile, for the feeder log, with its own file name prefix.
   */
  @CrossOrigin
  @GetMapping(value = "/feeder/log/zipped", produces = MediaType.APPLICATION_JSON_VALUE)
  public ResponseEntity<Resource> zippedFeederLogFile(@RequestParam(required=false) String token) throws IOException {
    Resource resource = dataService.getFeederErrorLogZipped();

    if (resource == null) {
      return null;
    }

    String fileName = String.format(Locale.US, "PTFeederLog%s.zip", Util.getDateTimeSeconds());

    return ResponseEntity.ok()
        .contentType(MediaType.parseMediaType("application/octet-stream"))
        .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + fileName + "\"")
        .body(resource);
  }

  /**
   * Finds the newest backup in data/backup, resolved against the working directory, and sends it
   * as a download. Only regular files whose name starts with "ptdb-" count, ignoring case. The
   * newest is chosen by last-modified time. Files.list throws if the folder is absent, and null is
   * returned when no file matches.
   */
  @CrossOrigin
  @GetMapping(value = "/latest/backup/zipped", produces = MediaType.APPLICATION_JSON_VALUE)
  public ResponseEntity<Resource> latestBackup(@RequestParam(required=false) String token) throws IOException {

    Optional<Path> opPath;
    // Try-with-resources closes the directory stream that Files.list opens, even if filtering
    // throws.
    try (
        Stream<Path> paths = Files.list(Paths.get("data/backup"))
    ) {
      opPath = paths
          .filter(f -> !Files.isDirectory(f))
          .filter(f -> StringUtils.startsWithIgnoreCase(f.getFileName().toString(), "ptdb-"))
          .max(Comparator.comparingLong(f -> f.toFile().lastModified()));
    }
    
    if (opPath.isPresent()) {
      Path path = opPath.get();
      // The "file:" prefix makes the ResourceLoader resolve an absolute filesystem path, and the
      // download name is taken from that resource.
      Resource resource = resourceLoader.getResource("file:" + path.toAbsolutePath());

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
   * Reads every regular file in data/unaccounted into memory, keyed by file name. It zips them
   * into data/backup/lastunaccounteddownload.zip and sends that archive as "unaccounted.zip". The
   * zip is written under the backup folder, so that folder must exist and be writable.
   */
  @CrossOrigin
  @GetMapping(value = "/unaccounted/zipped", produces = MediaType.APPLICATION_JSON_VALUE)
  public ResponseEntity<Resource> unAccountedFolder(@RequestParam(required=false) String token) throws Exception {
    Path dir = Paths.get("data/unaccounted");
    Map<String, byte[]> fileList = new HashMap<>();
    try (
        Stream<Path> paths = Files.list(dir)
    ) {
      paths
          .filter(f -> !Files.isDirectory(f))
          .forEach(path -> {
            Resource resource = resourceLoader.getResource("file:" + path.toAbsolutePath());

            if (resource.exists()) {
              StringBuilder builder = new StringBuilder();

              // Files are read line by line and rejoined with "\n", so CRLF line endings become LF
              // and every file ends with a newline. A read failure fails the download.
              try (
                  LineIterator it = FileUtils.lineIterator(resource.getFile(), "UTF-8")
              ) {
                while (it.hasNext()) {
                  String line = it.nextLine();
                  builder.append(line).append("\n");
                }
              } catch (IOException e) {
                // The forEach lambda cannot throw a checked IOException, so it is wrapped. The
                // wrapped exception leaves the handler and no zip is built.
                throw new UncheckedIOException(e);
              }

              fileList.put(
                  path.toFile().getName(),
                  builder.toString().getBytes(StandardCharsets.UTF_8)
              );
            }
          });
    }

    String zipName = "data/backup/lastunaccounteddownload.zip";
    // Util.zipFiles receives the in-memory contents, not the original paths, so the archive holds
    // the line-normalised text.
    Util.zipFiles(zipName, fileList);
    Resource resource = resourceLoader.getResource("file:" + zipName);
    String attachmentName = "unaccounted.zip";

    if (resource.exists()) {
      return ResponseEntity.ok()
        .contentType(MediaType.parseMediaType("application/octet-stream"))
        .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + attachmentName + "\"")
        .body(resource);
    }

    return null;
  }

  @CrossOrigin
  @GetMapping(value = "/health", produces = MediaType.APPLICATION_JSON_VALUE)
  public String healthCheck() {
    // A fixed answer with no service calls, so it only shows that the web server is answering.
    return "true";
  }

  /**
   * Turns global sell-only mode on or off through SettingsService. The response is 204 with no
   * body.
   */
  @CrossOrigin
  @PostMapping("/globalSellOnlyMode")
  @ResponseStatus(HttpStatus.NO_CONTENT)
  public void sellOnlyMode(@RequestParam(required=false) String token, @RequestParam boolean enabled) {
    settingsService.setSellOnlyMode(enabled);
  }

  /**
   * Turns global trading on or off. Unlike sell-only mode, this is stored through
   * AppPropertiesUtil.
   */
  @CrossOrigin
  @PostMapping("/globalTradingEnabled")
  @ResponseStatus(HttpStatus.NO_CONTENT)
  public void globalTradingEnabled(@RequestParam(required=false) String token, @RequestParam boolean enabled) {
    appPropertiesUtil.setGlobalTradingEnabled(enabled);
  }
  
  /**
   * Returns the account settings as a flat name-to-value object. A monitor session gets only
   * language and skin. Any other role, including a null session role, gets every APPLICATION
   * setting with secrets filtered or masked, plus a computed support-access flag and the test-mode
   * balance.
   */
  @CrossOrigin
  @GetMapping(path = "/account/settings", produces = MediaType.APPLICATION_JSON_VALUE)
  public String account(@SessionAttribute(required = false) UserRole sessionType) {
    JsonObject object = new JsonObject();

    if (permissionsUtil.isMonitor(sessionType)) {
      object.addProperty(ConfigKey2.LANGUAGE.name(), appPropertiesUtil.getLanguage());
      object.addProperty(ConfigKey2.SKIN.name(), appPropertiesUtil.getSkin());
      return GsonProvider.getGsonFloatingPoint().toJson(object);
    }

    repositoryService.getSettings(LogCategory.APPLICATION).forEach(configObject -> {
      if (configObject.getName().equalsIgnoreCase(ConfigKey2.LICENSE.name())) {
        // Masks the license from AppPropertiesUtil, not the stored row value, keeping five
        // characters at each end. For example, "ABCDEFGHIJKL" becomes "ABCDE*****HIJKL".
        String trimmedLicense = String.format("%s*****%s",
            appPropertiesUtil.getLicense().substring(0, 5),
            appPropertiesUtil.getLicense().substring(appPropertiesUtil.getLicense().length() - 5));
        object.addProperty(configObject.getName(), trimmedLicense);
      } else if (configObject.getName().equalsIgnoreCase(ConfigKey2.API_KEY.name())) {
        // return nothing
      } else if (configObject.getName().equalsIgnoreCase(ConfigKey2.API_SECRET.name())) {
        // return nothing
      } else if (configObject.getName().equalsIgnoreCase(ConfigKey2.UNIQUE_VERSION.name())) {
        // return nothing
      } else if (configObject.getName().startsWith("PTN_") && !ConfigApi.isFullVersion()) {
        // return nothing
      } else if (configObject.getName().equalsIgnoreCase(ConfigKey2.PORT.name()) && GlobalState.forcePort) {
        // When the port is forced, the port actually in use is reported instead of the stored
        // setting.
        object.addProperty(configObject.getName(), String.valueOf(GlobalState.port));
      } else {
        object.addProperty(configObject.getName(), configObject.getValue());
      }
    });

    // SUPPORT_ACCESS is not read from storage. It is true only while the expiry of
    // GlobalState.supportAccessCode is in the future, which the settings POST sets 60 minutes
    // ahead or 60 minutes back.
    object.addProperty(
        ConfigKey2.SUPPORT_ACCESS.name(),
        Boolean.toString(GlobalState.supportAccessCode.getValue().isAfter(Util.getDateTime()))
    );

    // BigDecimal.valueOf goes through the double's shortest decimal text, and HALF_DOWN rounds an
    // exact half toward zero. So 1.2345 becomes 1.234 while 1.2346 becomes 1.235. toPlainString
    // avoids exponent notation in the result.
    BigDecimal val = BigDecimal.valueOf(evmeRoService.getBalanceForActiveMarket()).setScale(3, RoundingMode.HALF_DOWN);
    object.addProperty(ConfigKey2.TEST_MODE_BALANCE.name(), val.toPlainString());
    return GsonProvider.getGsonFloatingPoint().toJson(object);
  }
  
  /**
   * Applies the settings object the UI sends. Values are collected into entities first, and each
   * key is validated as it is met. The whole set is then checked for SSL, PTFeeder and server
   * address. Any rejection ends the request with 304 and a message, and nothing in the batch is
   * saved. Only after all checks pass are the settings saved and reloaded, and the services
   * reinitialised.
   */
  @CrossOrigin
  @PostMapping(path = "/account/settings")
  @ResponseStatus(HttpStatus.NO_CONTENT)
  public void account(@RequestBody(required=false) String data, HttpServletResponse response) throws IOException {
    
    // These start as the current values and are overwritten by request values in the loop. After
    // the loop they hold the effective new values that the cross-field checks test.
    String oldKeyStore = appPropertiesUtil.getKeyStore();
    String oldKeyStoreType = appPropertiesUtil.getKeyStoreType();
    String oldPTFeeder = appPropertiesUtil.getPTFeederLocation();
    String oldServerAddress = appPropertiesUtil.getServerAddress();
    
    // The flags record which reinitialisations to run after saving, so each follow-up runs at most
    // once however many related keys arrive.
    boolean marginTradingChanged = false;
    boolean messagingChanged = false;
    boolean testModeChanged = false;
    boolean exchangeFeeChanged = false;

    // Gson returns null for a null or empty body, so that case becomes an empty object. Nothing is
    // saved then, but the checks and loadAll still run on the current values.
    JsonObject object = GsonProvider.getGson().fromJson(data, JsonObject.class);
    if (object == null) {
      object = new JsonObject();
    }
    
    List<SettingEntity> configObjectsToSave = new ArrayList<>();

    // Keys are visited in ConfigKey2 declaration order, not request order. The port check below
    // uses oldServerAddress, so it sees a new SERVER_ADDRESS only if that key is declared before
    // PORT.
    for (ConfigKey2 key: ConfigKey2.values()) {
      // A key is written only if the request contains it. LICENSE, API_KEY, API_SECRET and
      // UNIQUE_VERSION are always ignored, and ADVANCED_NOTIFICATIONS and PTN_ keys are ignored
      // unless this is the full version. Request fields that match no ConfigKey2 are dropped
      // silently.
      if (object.has(key.name()) && !key.equals(ConfigKey2.LICENSE) && !key.equals(ConfigKey2.API_KEY) && !key.equals(ConfigKey2.API_SECRET) && !key.equals(ConfigKey2.UNIQUE_VERSION) && !(key.equals(ConfigKey2.ADVANCED_NOTIFICATIONS) && !ConfigApi.isFullVersion()) && !(key.name().startsWith("PTN_") && !ConfigApi.isFullVersion())) {
        JsonElement elem = object.get(key.name());

        SettingEntity configObject = new SettingEntity();
        configObject.setName(key);
        configObject.setType(LogCategory.APPLICATION);

        // A JSON null is stored as an empty string, and a nested object is stored as its JSON
        // text. Any other element is read as a string and trimmed, so " 8080 " is stored as
        // "8080".
        if (!elem.isJsonNull()) {
          if (elem.isJsonObject()) {
            configObject.setValue(elem.getAsJsonObject().toString());
          } else {
            configObject.setValue(StringUtils.trim(elem.getAsString()));
          }
        } else {
          configObject.setValue("");
        }

        if (key.equals(ConfigKey2.SSL_KEY_STORE)) {
          oldKeyStore = configObject.getValue();
        }

        if (key.equals(ConfigKey2.SSL_KEY_STORE_TYPE)) {
          oldKeyStoreType = configObject.getValue();
        }

        if (key.equals(ConfigKey2.MARGIN_TRADING)) {
          marginTradingChanged = true;
        }

        if (key.equals(ConfigKey2.PTFEEDER)) {
          oldPTFeeder = configObject.getValue();
        }

        if (key.equals(ConfigKey2.TEST_MODE)) {
          testModeChanged = true;
        }

        if (key.equals(ConfigKey2.EXCHANGE_FEE)) {
          exchangeFeeChanged = true;
        }

        // A blank port is rejected. NumberUtils.toInt turns non-numeric text into 0, so "abc" is
        // treated as port 0. A value equal to the current port skips both the force check and the
        // in-use check.
        if (key.equals(ConfigKey2.PORT)) {
          if (StringUtils.isBlank(configObject.getValue())) {
            response.sendError(HttpStatus.NOT_MODIFIED.value(), "Server port cannot be blank.");
            return;
          }

          int newPort = NumberUtils.toInt(configObject.getValue());
          if (newPort != appPropertiesUtil.getPort()) {
            if (GlobalState.forcePort) {
              response.sendError(HttpStatus.NOT_MODIFIED.value(), "You are not allowed to change port");
              return;
            } else {
              // The in-use check pairs the new port with oldServerAddress, which at this point
              // holds a new SERVER_ADDRESS only if that key came earlier in ConfigKey2 order.
              Optional<String> error = GlobalState.checkPortInUse(oldServerAddress, newPort);

              if (error.isPresent()) {
                response.sendError(HttpStatus.NOT_MODIFIED.value(), error.get());
                return;
              }
            }
          }
        }

        if (key.equals(ConfigKey2.SERVER_ADDRESS)) {
          oldServerAddress = configObject.getValue();

          if (StringUtils.isBlank(oldServerAddress)) {
            response.sendError(HttpStatus.NOT_MODIFIED.value(), "Server address cannot be blank. Use default 0.0.0.0");
            return;
          }
        }

        // The context path is checked as soon as it is read. Rejected paths end the request with
        // the error text returned by GlobalState.
        if (key.equals(ConfigKey2.CONTEXT_PATH)) {
          // check if this context path is valid
          Optional<String> error = GlobalState.validateContextPath(configObject.getValue());

          if (error.isPresent()) {
            response.sendError(HttpStatus.NOT_MODIFIED.value(), error.get());
            return;
          }
        }

        // Any change to a Telegram or Discord chat, token or command switch marks messaging for a
        // single reload after saving.
        if (key.equals(ConfigKey2.TELEGRAM_CHAT_1)
            || key.equals(ConfigKey2.TELEGRAM_CHAT_2)
            || key.equals(ConfigKey2.TELEGRAM_TOKEN_1)
            || key.equals(ConfigKey2.TELEGRAM_TOKEN_2)
            || key.equals(ConfigKey2.DISCORD_CHAT_1)
            || key.equals(ConfigKey2.DISCORD_CHAT_2)
            || key.equals(ConfigKey2.DISCORD_TOKEN_1)
            || key.equals(ConfigKey2.DISCORD_TOKEN_2)
            || key.equals(ConfigKey2.PTN_DISCORD_COMMANDS_ENABLED_1)
            || key.equals(ConfigKey2.PTN_DISCORD_COMMANDS_ENABLED_2)
            || key.equals(ConfigKey2.PTN_TELEGRAM_COMMANDS_ENABLED_1)
            || key.equals(ConfigKey2.PTN_TELEGRAM_COMMANDS_ENABLED_2)
        ) {
          messagingChanged = true;
        }

        // The test mode balance is written straight to the repository, not batched into
        // configObjectsToSave. A later rejection in this request does not undo it. A blank value
        // leaves the stored balance as it is.
        if (key.equals(ConfigKey2.TEST_MODE_BALANCE) && StringUtils.isNotBlank(configObject.getValue())) {
          // The value must be a plain decimal. Text such as "abc" makes the BigDecimal constructor
          // throw NumberFormatException out of the handler.
          BigDecimal balance = new BigDecimal(configObject.getValue());
          CompleteBalance completeBalance = new CompleteBalance("", balance, BigDecimal.ZERO, BigDecimal.ZERO, null);
          repositoryService.saveTestModeBalance(new TestModeBalanceEntity(EvmeRoService.getActiveMarket(), completeBalance));
        }

        // SUPPORT_ACCESS is never saved as a setting; it only resets the in-memory code. True
        // creates a 15-character letters-and-digits code valid for 60 minutes and logs it. False
        // sets a 50-character code whose expiry is already 60 minutes past, so GET reports false.
        if (key.equals(ConfigKey2.SUPPORT_ACCESS)) {
          GlobalState.supportAccessCode = new ImmutablePair<>(RandomStringUtils.random(50, 0, 0, true, true, null, SECURE_RANDOM), Util.getDateTime().plusMinutes(60));

          if (Boolean.parseBoolean(configObject.getValue())) {
            GlobalState.supportAccessCode = new ImmutablePair<>(RandomStringUtils.random(15, 0, 0, true, true, null, SECURE_RANDOM), Util.getDateTime().plusMinutes(60));
            log.info("Please give this access code to support: {}", GlobalState.supportAccessCode.getKey());
          } else {
            GlobalState.supportAccessCode = new ImmutablePair<>(RandomStringUtils.random(50, 0, 0, true, true, null, SECURE_RANDOM), Util.getDateTime().minusMinutes(60));
          }
        } else {
          // Every accepted key other than SUPPORT_ACCESS is queued, including TEST_MODE_BALANCE,
          // which was also stored directly above.
          configObjectsToSave.add(configObject);
        }
      }
    }

    // A key-store type containing "PEM" requires the key store to be a .properties file. For
    // example, type "PEM" with "cert.pem" is rejected, while "ssl.properties" passes.
    if ((StringUtils.isNotBlank(oldKeyStore) || StringUtils.isNotBlank(oldKeyStoreType)) && StringUtils.containsIgnoreCase(oldKeyStoreType, "PEM") && !StringUtils.endsWithIgnoreCase(oldKeyStore, ".properties")) {
      response.sendError(HttpStatus.NOT_MODIFIED.value(), "When using PEM you must define it in a .properties file");
      return;
    }

    // A location with no trailing slash is rejected; one ending in a forward slash or a
    // backslash passes on to the existence check.
    if (StringUtils.isNotBlank(oldPTFeeder) && !oldPTFeeder.endsWith("/") && !oldPTFeeder.endsWith("\\")) {
      response.sendError(HttpStatus.NOT_MODIFIED.value(), "Please add a trailing slash to PTFeeder location");
      return;
    }

    // Checks for a pt-feeder.dll file in the location, built by Util.replaceLast on "/" and then
    // appending "/pt-feeder.dll". If that file is missing, the location is rejected.
    if (StringUtils.isNotBlank(oldPTFeeder)) {
      String strippedPTFeeder = Util.replaceLast(oldPTFeeder, "/", "");
      String ptDLLFile = strippedPTFeeder + "/pt-feeder.dll";
      File f = new File(ptDLLFile);
      if (!f.exists()) {
        response.sendError(HttpStatus.NOT_MODIFIED.value(), "This is not a valid PTFeeder location");
        return;
      }
    }

    if (StringUtils.isNotBlank(oldServerAddress) && !oldServerAddress.equalsIgnoreCase("0.0.0.0")) {
      Optional<String> serverAddressError = configApi.validateServerAddress(oldServerAddress);

      if (serverAddressError.isPresent()) {
        response.sendError(HttpStatus.NOT_MODIFIED.value(), serverAddressError.get());
        return;
      }
    }

    // Saving must come before loadAll, and loadAll before the follow-ups, because they read the
    // new values back through AppPropertiesUtil getters such as isTestMode and getExchangeFee.
    repositoryService.saveSettings(configObjectsToSave);
    appPropertiesUtil.loadAll();

    if (marginTradingChanged) {
      // A margin-trading change reinitialises the service with false as its argument.
      evmeRoService.initialize(false);
    }

    if (testModeChanged) {
      // The static test-mode switch follows the reloaded property, and test-mode data is reloaded.
      // Switching to live on a leverage exchange also queues a notice asking for a restart.
      EvmeRoService.setTestMode(appPropertiesUtil.isTestMode());
      repositoryService.reloadTestModeData();

      if (!appPropertiesUtil.isTestMode() && EvmeRoService.isLeverageExchange()) {
        EvmeRoService.addNotification("Please restart your bot after switching to LIVE");
      }
    }

    if (messagingChanged) {
      messagingService.reload();
    }

    if (exchangeFeeChanged) {
      EvmeRoService.setCustomExchangeFee(appPropertiesUtil.getExchangeFee());
    }
  }

  @CrossOrigin
  @PostMapping("/newsfeed/mark")
  @ResponseStatus(HttpStatus.NO_CONTENT)
  public void markNewsFeed() {
    // Stores the current time as the last news-feed read time and persists all properties at once.
    appPropertiesUtil.setLastNewsFeedDate(Util.getDateTimeSeconds());
    appPropertiesUtil.saveAll();
  }

  @CrossOrigin
  @PostMapping("/notification/mark")
  @ResponseStatus(HttpStatus.NO_CONTENT)
  public void markNotification() {
    // Same as markNewsFeed, but for the last notification read time.
    appPropertiesUtil.setLastNotificationDate(Util.getDateTimeSeconds());
    appPropertiesUtil.saveAll();
  }

  @CrossOrigin
  @GetMapping(path = "/assistant/list", produces = MediaType.APPLICATION_JSON_VALUE)
  public String assistantList() {
    // Fetches license details using the stored license and the password from the general data row,
    // and returns them as JSON.
    LicenseInfo licenseInfo = assistantApi.fetchLicenseInfo(appPropertiesUtil.getLicense(), repositoryService.getGeneralData().getPassword());
    return GsonProvider.getGson().toJson(licenseInfo);
  }

  /**
   * Adds an API key to the license through the assistant API. An error message, if returned, is
   * sent back as 304 with that text.
   */
  @CrossOrigin
  @PostMapping(path = "/assistant/apikey/add")
  @ResponseStatus(HttpStatus.NO_CONTENT)
  public void assistantAddKey (@RequestParam String apiKey, HttpServletResponse response) throws IOException {
    Optional<String> returnMessage = assistantApi.addApiKey(appPropertiesUtil.getLicense(), apiKey);

    if (returnMessage.isPresent()) {
      response.sendError(HttpStatus.NOT_MODIFIED.value(), returnMessage.get());
    }
  }

  /**
   * Removes an API key from the license, with the same 304-with-message error handling as the add
   * endpoint.
   */
  @CrossOrigin
  @PostMapping(path = "/assistant/apikey/remove")
  @ResponseStatus(HttpStatus.NO_CONTENT)
  public void assistantRemoveKey (@RequestParam String apiKey, HttpServletResponse response) throws IOException {
    Optional<String> returnMessage = assistantApi.deleteApiKey(appPropertiesUtil.getLicense(), apiKey);

    if (returnMessage.isPresent()) {
      response.sendError(HttpStatus.NOT_MODIFIED.value(), returnMessage.get());
    }
  }

  /**
   * Redeems a voucher for the license. Products are refreshed after the call even when an error
   * was sent, so the refresh runs whatever the result of the redemption.
   */
  @CrossOrigin
  @PostMapping(path = "/assistant/redeem")
  @ResponseStatus(HttpStatus.NO_CONTENT)
  public void assistantRedeemVoucher (
      @RequestParam UpgradeReason voucherType,
      @RequestParam String voucherCode,
      HttpServletResponse response
  ) throws IOException {
    String password = repositoryService.getGeneralData().getPassword();
    Optional<String> returnMessage = assistantApi.redeemVoucher(appPropertiesUtil.getLicense(), password, voucherType, voucherCode);

    if (returnMessage.isPresent()) {
      response.sendError(HttpStatus.NOT_MODIFIED.value(), returnMessage.get());
    }

    configApi.refreshProducts();
  }

  /**
   * The parameters have no annotations, so Spring binds them as request parameters by name. It
   * converts platform from its enum name. An error message from the connection test is sent back
   * as 304 with that text.
   */
  @CrossOrigin
  @PostMapping("/messaging/testmessage")
  @ResponseStatus(HttpStatus.NO_CONTENT)
  public void messagingTestMessage (
      NotificationChannel platform,
      String token,
      String chatId,
      HttpServletResponse response
  ) throws IOException {
    Optional<String> returnMessage = messagingService.testConnection(platform, token, chatId);

    if (returnMessage.isPresent()) {
      response.sendError(HttpStatus.NOT_MODIFIED.value(), returnMessage.get());
    }
  }

  /**
   * Reserving is refused on leverage exchanges before the action service is called. Otherwise the
   * action's error text, if any, becomes a 304 response.
   */
  @CrossOrigin
  @PostMapping("/balance/reserve")
  @ResponseStatus(HttpStatus.NO_CONTENT)
  public void reserveAmount(
      String currencyPair,
      double amount,
      HttpServletResponse response
  ) throws IOException {
    if (EvmeRoService.isLeverageExchange()) {
      response.sendError(HttpStatus.NOT_MODIFIED.value(), "This action is not supported on this exchange");
      return;
    }

    Optional<String> error = actionService.reserveAmount(currencyPair, amount, null);

    if (error.isPresent()) {
      response.sendError(HttpStatus.NOT_MODIFIED.value(), error.get());
    }
  }

  /**
   * Releasing has no leverage-exchange check, unlike reserving. Errors from the action service are
   * sent back as 304 with their text.
   */
  @CrossOrigin
  @PostMapping("/balance/release")
  @ResponseStatus(HttpStatus.NO_CONTENT)
  public void releaseAmount(
      String currencyPair,
      double amount,
      HttpServletResponse response
  ) throws IOException {

    Optional<String> error = actionService.releaseAmount(currencyPair, amount);

    if (error.isPresent()) {
      response.sendError(HttpStatus.NOT_MODIFIED.value(), error.get());
    }
  }

  @CrossOrigin
  @PostMapping("/reversal/remove")
  @ResponseStatus(HttpStatus.NO_CONTENT)
  public void reversalRemovePosition(
      int reversalPositionId
  ) {
    // Deletes the reversal position by its id and logs the deletion. The response is 204 whether
    // or not a row with that id existed, as far as this method is concerned.
    repositoryService.deleteReversalPosition(reversalPositionId);
    log.info("Reversal position deleted");
  }

  @CrossOrigin
  @ResponseBody
  @PostMapping("/hotconfig/save")
  @ResponseStatus(HttpStatus.NO_CONTENT)
  public void saveHotconfig(
      HttpServletResponse response,
      String propertyName,
      String value
  ) {

    // Wraps the single name and value in a properties object for saveHotConfig. A false result
    // sets 304 without an error message, unlike the sendError calls used elsewhere.
    CaseInsensitiveProperties properties = new CaseInsensitiveProperties();
    properties.put(propertyName, value);
    boolean success = settingsService.saveHotConfig(properties);

    if (!success) {
      response.setStatus(HttpStatus.NOT_MODIFIED.value());
    }
  }

  @CrossOrigin
  @ResponseBody
  @GetMapping("/sso/token")
  public String managerSSOToken() {
    JsonObject jsonObject = new JsonObject();
    // Each call creates a new 50-character letters-and-digits token and adds it to the shared
    // GlobalState list before returning it as {"token": ...}.
    String ssoToken = RandomStringUtils.random(50, 0, 0, true, true, null, SECURE_RANDOM);
    GlobalState.ssoTokenList.add(ssoToken);
    jsonObject.addProperty("token", ssoToken);
    return jsonObject.toString();
  }

  @CrossOrigin
  @GetMapping("/data/exchanges")
  public String exchanges() {
    List<JsonObject> tmpExchangeList = new ArrayList<>();

    // A MULTIEXCHANGE license lists every exchange except EMPTY, and that match is case-sensitive.
    // Otherwise only the licensed exchange is listed. A BINANCE license, matched ignoring case,
    // also gets both futures variants.
    if (GlobalState.licenseInfo.getExchange().equals("MULTIEXCHANGE")) {
      for (Exchanges exchanges : Exchanges.values()) {
        if (!exchanges.equals(Exchanges.EMPTY)) {
          tmpExchangeList.add(GlobalState.exchangeToJson(exchanges));
        }
      }
    } else {
      tmpExchangeList.add(GlobalState.exchangeToJson(Exchanges.getEnum(GlobalState.licenseInfo.getExchange())));

      if (GlobalState.licenseInfo.getExchange().equalsIgnoreCase("BINANCE")) {
        tmpExchangeList.add(GlobalState.exchangeToJson(Exchanges.BINANCEFUTURES));
        tmpExchangeList.add(GlobalState.exchangeToJson(Exchanges.BINANCEFUTURESCOIN));
      }
    }

    // The list is sorted by each entry's "name" field, so the output order does not depend on enum
    // declaration order.
    tmpExchangeList.sort(Comparator.comparing(t -> t.get("name").getAsString()));
    JsonArray array = new JsonArray();
    tmpExchangeList.forEach(array::add);
    return array.toString();
  }

  @CrossOrigin
  @GetMapping("/data/timezones")
  public String timezones() {
    JsonArray array = new JsonArray();
    // One {key, value} object per time zone, in the map's own iteration order.
    GlobalState.timeZones.forEach((k, v) -> {
      JsonObject object = new JsonObject();
      object.addProperty("key", k);
      object.addProperty("value", v);
      array.add(object);
    });
    return array.toString();
  }

  @CrossOrigin
  @GetMapping("/data/configs")
  public String configs() {
    JsonObject object = new JsonObject();
    List<String> availableConfigs = new ArrayList<>(ConfigApi.getAvailableConfigs()).stream().sorted().collect(Collectors.toList());
    // signalConfigs holds public configs not prefixed "public-EvmeRo", plus prefixed ones
    // whose lowercased name contains "signals_template". For example
    // "public-EvmeRo-Default" is excluded here, while
    // "public-EvmeRo-Signals_Template" is kept.
    List<String> publicConfigs = new ArrayList<>(ConfigApi.getPublicConfigs()).stream()
      .filter(name -> !name.startsWith("public-EvmeRo")
          || name.toLowerCase(Locale.ROOT).contains("signals_template"))
      .sorted((s1, s2) -> s1.compareTo(s2))
      .collect(Collectors.toList());

    List<String> allPublicConfigs = new ArrayList<>();

    // Under a SIGNAL license the "publicConfigs" list stays empty. Otherwise it holds the public
    // configs that were left out of the signal list, namely the "public-EvmeRo" ones without
    // "signals_template".
    if (!ConfigApi.getLicenseType().equals(LicenseType.SIGNAL)) {
      allPublicConfigs = new ArrayList<>(ConfigApi.getPublicConfigs()).stream()
      .filter(name -> !publicConfigs.contains(name))
      .sorted((s1, s2) -> s1.compareTo(s2))
      .collect(Collectors.toList());
    }

    // The JSON key names do not follow the variable names: allPublicConfigs is sent as
    // "publicConfigs", and publicConfigs is sent as "signalConfigs".
    object.add("availableConfigs", GsonProvider.getGson().toJsonTree(availableConfigs));
    object.add("publicConfigs", GsonProvider.getGson().toJsonTree(allPublicConfigs));
    object.add("signalConfigs", GsonProvider.getGson().toJsonTree(publicConfigs));
    return object.toString();
  }

  /**
   * Exports a report for the given history type and query as a download named after the resource.
   * type and query are bound by name as request parameters. A null resource makes the method
   * return null.
   */
  @CrossOrigin
  @GetMapping(value = "/report/download", produces = MediaType.APPLICATION_JSON_VALUE)
  public ResponseEntity<Resource> reportsLatest(@RequestParam(required=false) String token, HistoryType type, String query, @RequestParam(defaultValue="0") int offset) throws IOException {
    Resource resource = dataService.exportUnaccountedReport(type, query);

    if (resource == null) {
      return null;
    }

    String attachmentName = resource.getFilename();
    return ResponseEntity.ok()
      .contentType(MediaType.parseMediaType("application/octet-stream"))
      .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + attachmentName + "\"")
      .body(resource);
  }

  @CrossOrigin
  @GetMapping("/data/config/property/list")
  public String availableSettings() {
    JsonArray array = new JsonArray();

    // Describes every ConfigKey with its scope and flags. A PAIRS or BOTH scope adds
    // "PAIRSPattern", and a DCA or BOTH scope adds "DCAPattern", so BOTH keys carry both patterns.
    // Each pattern is sent as its regex source text.
    for (ConfigKey key : ConfigKey.values()) {
      JsonObject object = new JsonObject();
      object.addProperty("name", key.name());
      object.addProperty("configType", key.getConfigType().name());
      object.addProperty("hasDefault", key.isHasDefault());
      object.addProperty("hasBuyTimes", key.isHasBuyTimes());
      object.addProperty("replaceXWithNumbers", key.isReplaceXWithNumbers());
      object.addProperty("replaceXWithLetters", key.isReplaceXWithLetters());

      if (key.getConfigType().equals(ConfigScope.PAIRS) || key.getConfigType().equals(ConfigScope.BOTH)) {
        object.addProperty("PAIRSPattern", key.getPattern(ConfigSection.PAIRS).pattern());
      }

      if (key.getConfigType().equals(ConfigScope.DCA) || key.getConfigType().equals(ConfigScope.BOTH)) {
        object.addProperty("DCAPattern", key.getPattern(ConfigSection.DCA).pattern());
      }

      array.add(object);
    }

    return array.toString();
  }
}
