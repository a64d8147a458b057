package nl.allemex.pt.controllers;

import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import nl.allemex.pt.services.DiscordService;
import nl.allemex.pt.services.TelegramService;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.enums.SessionType;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.SessionAttribute;

@Controller
@RequestMapping("/login/**")
public class PasswordController {
  //initialize the timeout to now
  private static int failedAttempts = 0;
  /**
   * Not volatile: every read and write of it below happens inside a block locked on
   * PasswordController.class, and that lock is what makes updates visible across requests.
   */
  private static LocalDateTime timeout = Util.getDateTime();
  private final TelegramService telegramService;
  private final DiscordService discordService;

  private final Util util;

  @Autowired
  public PasswordController(TelegramService telegramService, DiscordService discordService, Util util) {
    this.telegramService = telegramService;
    this.discordService = discordService;
    this.util = util;
  }

  @RequestMapping(method = RequestMethod.GET)
  public String showForm(HttpServletRequest request, ModelMap modelMap, @SessionAttribute(required = false) SessionType sessionType) {
    if(Util.isPasswordDisabled()){
      return "redirect:" + Util.buildUrl(request, "/");
    }
    if (Util.isAdmin(sessionType) || Util.isMonitor(sessionType)) {
      return "redirect:" + Util.buildUrl(request, "/monitoring");
    }
    if (StringUtils.isNotBlank(Util.getDemoPassword())) {
      modelMap.put("demoPassword", Util.getDemoPassword());
    }
    return "login";
  }

  @RequestMapping(method = RequestMethod.POST)
  public String login(@RequestParam String password, ModelMap modelMap, HttpServletRequest request) throws NoSuchAlgorithmException {
    boolean demoPasswordSet = Util.isDemoPasswordSet();
    if (demoPasswordSet) {
      modelMap.put("demoPassword", Util.getDemoPassword());
    }
    if (StringUtils.isBlank(password)) {
      modelMap.put("error", "Please provide a password");
      return "login";
    }
    String savedHashedAdminPassword = Util.readPassword("ptpw");
    String savedHashedMonitorPassword = Util.readPassword("ptpw-monitor");
    // getSession() creates a session if the request has none, even when the attempt then fails.
    HttpSession session = request.getSession();
    // check if user is locked out
    synchronized (PasswordController.class) {
      // Returning from inside the synchronized block releases the lock as normal.
      if (timeout.isAfter(Util.getDateTime())) {
        String formattedTimeout = timeout.format(Util.getDateFormatter());
        modelMap.put("error", String.format("You have been locked out until %s", formattedTimeout));
        return "login";
      }
    }
    // Admin is matched first, so a password that matches both stored hashes yields an ADMIN
    // session.
    if (StringUtils.equals(savedHashedAdminPassword, util.hashPassword(password))) {
      session.setAttribute("sessionType", SessionType.ADMIN);
      return "redirect:" + Util.buildUrl(request, "/");
    } else if (StringUtils.equals(savedHashedMonitorPassword, util.hashPassword(password))) {
      session.setAttribute("sessionType", SessionType.MONITOR);
      return "redirect:" + Util.buildUrl(request, "/");
    }
    // authentication failed
    boolean notify = false;
    synchronized (PasswordController.class) {
      // In demo mode or with a demo password set, the counter still grows without any lockout, so
      // later non-demo failures continue from that count.
      failedAttempts++;
      // every 3rd time
      if (failedAttempts % 3 == 0 && !Util.isDemo() && !demoPasswordSet) {
        // Lockout grows five minutes per three failures: the 3rd failure locks for 5 minutes, the
        // 6th for 10 and the 9th for 15. Nothing here resets the counter after a successful login.
        timeout = Util.getDateTime().plusMinutes((failedAttempts / 3) * 5);
        notify = true;
      }
    }
    // Alerts go out after the lock is released so other requests are not held up by the network
    // calls.
    if (notify) {
      telegramService.sendMessage("Did you forget your password? We have received multiple failed login attempts.");
      discordService.sendMessage("Did you forget your password? We have received multiple failed login attempts.");
    }
    modelMap.put("error", "Incorrect password");
    return "login";
  }

  @RequestMapping(path = "/setPassword", method = RequestMethod.GET)
  public String showFormSetPassword(HttpServletRequest request) {
    String savedHashedAdminPassword = Util.readPassword("ptpw");
    if (!Util.isPasswordDisabled() && !StringUtils.isNotBlank(savedHashedAdminPassword) && !Util.isDemo()) {
      return "password";
    } else {
      return "redirect:" + Util.buildUrl(request, "/");
    }
  }

  @RequestMapping(path = "/setPassword", method = RequestMethod.POST)
  public String postSetPassword(HttpServletRequest request, @RequestParam String password, @RequestParam String passwordConfirm, @RequestParam String dfakey, ModelMap response) throws NoSuchAlgorithmException {
    if (StringUtils.isBlank(password)) {
      response.put("error", "Set a password or disable it in application.properties");
      return "password";
    }
    if (!password.equals(passwordConfirm)) {
      response.put("error", "Passwords do not match");
      return "password";
    }
    if (!StringUtils.removeAll(Util.getConfigValue("default_api_key"), "[^ -~]").equalsIgnoreCase(dfakey.trim())) {
      response.put("error", "Default API key missmatch");
      return "password";
    }
    String savedHashedAdminPassword = Util.readPassword("ptpw");
    if (!Util.isPasswordDisabled() && !StringUtils.isNotBlank(savedHashedAdminPassword) && !Util.isDemo()) {
      util.savePassword(password, "ptpw");
      return "redirect:" + Util.buildUrl(request, "/");
    } else {
      response.put("error", "What you trying to do? Stop that!");
      return "password";
    }
  }

  @RequestMapping(path = "/changePassword", method = RequestMethod.GET)
  public String showFormChangePassword(HttpServletRequest request, @SessionAttribute(required = false) SessionType sessionType, ModelMap modelMap) {
    String savedHashedAdminPassword = Util.readPassword("ptpw");
    if (Util.isPasswordDisabled()
        || !Util.isAdmin(sessionType)
        || (StringUtils.isBlank(savedHashedAdminPassword) || Util.isDemo())) {
      return "redirect:" + Util.buildUrl(request, "/");
    } else {
      if (StringUtils.isNotBlank(Util.readPassword("ptpw-monitor"))) {
        modelMap.put("buttonLabelMonitor", " Change Password for Monitor ");
      }
      return "changePassword";
    }
  }

  @RequestMapping(path = "/changePassword", method = RequestMethod.POST, params = "saveAdmin")
  public String postChangePasswordAdmin(HttpServletRequest request, @RequestParam String password, @RequestParam String passwordConfirm, @RequestParam String passwordOld, @SessionAttribute(required = false) SessionType sessionType, ModelMap modelMap) throws NoSuchAlgorithmException {
    if (Util.isPasswordDisabled() || !Util.isAdmin(sessionType) || Util.isDemo()) {
      return "redirect:" + Util.buildUrl(request, "/");
    }
    // Added before validation so every error re-render keeps the monitor button.
    if (StringUtils.isNotBlank(Util.readPassword("ptpw-monitor"))) {
      modelMap.put("buttonLabelMonitor", " Change Monitor Password ");
    }
    if (StringUtils.isBlank(password)) {
      modelMap.put("errorAdmin", "Please enter a password");
      return "changePassword";
    }
    if (!password.equals(passwordConfirm)) {
      modelMap.put("errorAdmin", "Entered passwords do not match");
      return "changePassword";
    }

    String savedHashedAdminPassword = Util.readPassword("ptpw");
    if (!util.hashPassword(passwordOld).equals(savedHashedAdminPassword)) {
      modelMap.put("errorAdmin", "Old password missmatch");
      return "changePassword";
    }

    // Saving needs an existing admin hash, a condition the monitor handler below does not have.
    if (!Util.isPasswordDisabled() && !StringUtils.isBlank(savedHashedAdminPassword) && !Util.isDemo()) {
      util.savePassword(password, "ptpw");
      modelMap.put("infoAdmin", "New Admin Password Set!");
      return "changePassword";
    } else {
      modelMap.put("errorAdmin", "What you trying to do? Stop that!");
      return "changePassword";
    }
  }

  @RequestMapping(path = "/changePassword", method = RequestMethod.POST, params = "saveMonitor")
  public String postChangePassword(HttpServletRequest request, @RequestParam String password, @RequestParam String passwordConfirm, @SessionAttribute(required = false) SessionType sessionType, ModelMap modelMap) {
    if (Util.isPasswordDisabled() || !Util.isAdmin(sessionType) || Util.isDemo()) {
      return "redirect:" + Util.buildUrl(request, "/");
    }
    if (StringUtils.isNotBlank(Util.readPassword("ptpw-monitor"))) {
      modelMap.put("buttonLabelMonitor", " Change Password for Monitor ");
    }
    if (StringUtils.isBlank(password)) {
      modelMap.put("errorMonitor", "Please enter a password");
      return "changePassword";
    }
    if (!password.equals(passwordConfirm)) {
      modelMap.put("errorMonitor", "Entered passwords do not match");
      return "changePassword";
    }

    // Only the disabled and demo flags are rechecked here, so saving does not depend on any stored
    // hash.
    if (!Util.isPasswordDisabled() && !Util.isDemo()) {
      util.savePassword(password, "ptpw-monitor");
      modelMap.put("infoMonitor", "New Monitor Password Set!");
      return "changePassword";
    } else {
      modelMap.put("errorMonitor", "What you trying to do? Stop that!");
      return "changePassword";
    }
  }
}
