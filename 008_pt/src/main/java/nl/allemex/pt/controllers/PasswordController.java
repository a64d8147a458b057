/*
 * Handles password login and password management for the web UI under /login. A GET shows the
 * login form, and a POST hashes the submitted password and compares it with the stored admin and
 * monitor hashes from the general data record. On a match it puts a SessionType into the HTTP
 * session. Wrong passwords are counted in static fields shared by every request, and every third
 * failure sets a lockout time and sends a notice through the Telegram and Discord services. The
 * setPassword pages create the first admin password only while none is stored. The changePassword
 * pages let an admin session replace the admin password, which needs the old one, or set the
 * monitor password.
 */
package nl.allemex.pt.controllers;

import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import nl.allemex.pt.entities.GeneralDataEntity;
import nl.allemex.pt.services.DiscordService;
import nl.allemex.pt.services.TelegramService;
import nl.allemex.pt.services.data.RepositoryService;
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
@RequestMapping(value = {"/login/**"})
public class PasswordController {

    // Process-wide count of wrong passwords, shared by all clients. This class only ever
    // increments it, so the lockout length keeps growing for the life of the process.
    private static int failedAttempts = 0;
    // End of the current lockout. It starts at class-load time, so no lockout is active at first;
    // login rejects wrong passwords while this lies in the future.
    private static LocalDateTime timeout = Util.getDateTime();

    private final TelegramService telegramService;
    private final DiscordService discordService;
    private final RepositoryService repositoryService;
    // Instance used only for hashPassword; the other Util calls in this class are static.
    private final Util util;

    @Autowired
    public PasswordController(TelegramService telegramService, DiscordService discordService, RepositoryService repositoryService, Util util) {
        this.telegramService = telegramService;
        this.discordService = discordService;
        this.repositoryService = repositoryService;
        this.util = util;
    }

    @RequestMapping(method = RequestMethod.GET)
    public String showForm(HttpServletRequest request, ModelMap modelMap, @SessionAttribute(required = false) SessionType sessionType) {
        if (Util.isPasswordDisabled()) return "redirect:" + Util.buildUrl(request, "/");
        if (Util.isAdmin(sessionType) || Util.isMonitor(sessionType)) return "redirect:" + Util.buildUrl(request, "/monitoring");
        if (StringUtils.isNotBlank(Util.getDemoPassword()))  modelMap.put("demoPassword", Util.getDemoPassword());
        return "login";
    }

    // Admin is checked before monitor, so if both stored hashes match, the admin role wins. A
    // correct password is accepted even during a lockout, because the lockout test only runs after
    // both comparisons fail.
    @RequestMapping(method = RequestMethod.POST)
    public String login(@RequestParam String password, ModelMap modelMap, HttpServletRequest request) throws NoSuchAlgorithmException {
        // Read once so the model and the lockout rule below use the same value. The demo password
        // is added before any return, so every re-rendered form still shows it.
        boolean demoPasswordSet = Util.isDemoPasswordSet();
        if (demoPasswordSet) modelMap.put("demoPassword", Util.getDemoPassword());
        if (StringUtils.isBlank(password)) {
            modelMap.put("error", "Please provide a password");
            return "login";
        }

        GeneralDataEntity generalData = repositoryService.getGeneralData();
        String password1 = generalData.getPassword();
        String monitorPassword = generalData.getMonitorPassword();
        // getSession() creates a session when none exists, so even a failed attempt leaves a
        // session behind.
        HttpSession session = request.getSession();

        if (StringUtils.equals(password1, util.hashPassword(password))) {
            session.setAttribute("sessionType", SessionType.ADMIN);
            return "redirect:" + Util.buildUrl(request, "/");
        }
        if (StringUtils.equals(monitorPassword, util.hashPassword(password))) {
            session.setAttribute("sessionType", SessionType.MONITOR);
            return "redirect:" + Util.buildUrl(request, "/");
        }

        // While locked, the attempt is rejected before the counter is incremented, so retries
        // during a lockout do not lengthen it.
        if (timeout.isAfter(Util.getDateTime())) {
            String lockedUntil = timeout.format(Util.getDateFormatter());
            modelMap.put("error", String.format("You have been locked out until %s", lockedUntil));
            return "login";
        }

        failedAttempts++;
        // Every third failure locks the login for a growing period and notifies the owner
        if (failedAttempts % 3 == 0 && !Util.isDemo() && !demoPasswordSet) {
            // Five minutes per completed group of three, by integer division: the 3rd failure
            // locks for 5 minutes, the 6th for 10 and the 9th for 15.
            timeout = Util.getDateTime().plusMinutes((failedAttempts / 3) * 5);
            String message = "Did you forget your password? We have received multiple failed login attempts.";
            telegramService.sendMessage(message, false);
            discordService.sendMessage(message, false);
        }
        modelMap.put("error", "Incorrect password");
        return "login";
    }

    @RequestMapping(path = "/setPassword", method = RequestMethod.GET)
    public String showFormSetPassword(HttpServletRequest request) {
        String password = repositoryService.getGeneralData().getPassword();
        // The form is shown only when passwords are enabled, no admin hash is stored yet and the
        // app is not in demo mode. Every other case redirects to root, so this page cannot replace
        // an existing password.
        if (!Util.isPasswordDisabled() && !StringUtils.isNotBlank(password) && !Util.isDemo())
            return "password";
        return "redirect:" + Util.buildUrl(request, "/");
    }

    @RequestMapping(path = "/setPassword", method = RequestMethod.POST)
    public String postSetPassword(HttpServletRequest request,
                                  @RequestParam String password,
                                  @RequestParam String passwordConfirm,
                                  @RequestParam String dfakey,
                                  ModelMap modelMap) throws NoSuchAlgorithmException {
        if (StringUtils.isBlank(password)) {
            modelMap.put("error", "Set a password or disable it in application.properties");
            return "password";
        }
        if (!password.equals(passwordConfirm)) {
            modelMap.put("error", "Passwords do not match");
            return "password";
        }
        // Strip non-printable characters from the stored key before comparing
        if (!StringUtils.removeAll(Util.getApplicationValue("default_api_key"), "[^ -~]").equalsIgnoreCase(dfakey.trim())) {
            modelMap.put("error", "Default API key missmatch");
            return "password";
        }

        GeneralDataEntity generalData = repositoryService.getGeneralData();
        // Repeats the GET guard because a POST can be sent without ever loading the form. Once a
        // hash exists, this branch is skipped and the error below is shown.
        if (!Util.isPasswordDisabled() && !StringUtils.isNotBlank(generalData.getPassword()) && !Util.isDemo()) {
            generalData.setPassword(util.hashPassword(password));
            repositoryService.saveGeneralData(generalData);
            return "redirect:" + Util.buildUrl(request, "/");
        }

        modelMap.put("error", "What you trying to do? Stop that!");
        return "password";
    }

    @RequestMapping(path = "/changePassword", method = RequestMethod.GET)
    public String showFormChangePassword(HttpServletRequest request, @SessionAttribute(required = false) SessionType sessionType, ModelMap modelMap) {
        GeneralDataEntity generalData = repositoryService.getGeneralData();
        // Requires an admin session and an existing admin hash. The monitor button label is added
        // only when a monitor hash already exists.
        if (!Util.isPasswordDisabled() && Util.isAdmin(sessionType) && !StringUtils.isBlank(generalData.getPassword()) && !Util.isDemo()) {
             if (StringUtils.isNotBlank(generalData.getMonitorPassword())) modelMap.put("buttonLabelMonitor", " Change Password for Monitor ");
            return "changePassword";
        }
        return "redirect:" + Util.buildUrl(request, "/");
    }

    // Chosen over the saveMonitor handler by the saveAdmin request parameter, which tells which
    // button submitted the shared changePassword form.
    @RequestMapping(path = "/changePassword", method = RequestMethod.POST, params = "saveAdmin")
    public String postChangePasswordAdmin(HttpServletRequest request,
                                  @RequestParam String password,
                                  @RequestParam String passwordConfirm,
                                  @RequestParam String passwordOld,
                                  @SessionAttribute(required = false) SessionType sessionType,
                                  ModelMap modelMap) throws NoSuchAlgorithmException {
        // Non-admin sessions, disabled passwords and demo mode are redirected before anything is
        // put in the model.
        if (Util.isPasswordDisabled() || !Util.isAdmin(sessionType) || Util.isDemo())
            return "redirect:" + Util.buildUrl(request, "/");

            GeneralDataEntity generalData = repositoryService.getGeneralData();
            // The label is set before validation so every changePassword render below keeps the
            // monitor button text.
            if (StringUtils.isNotBlank(generalData.getMonitorPassword())) modelMap.put("buttonLabelMonitor", " Change Monitor Password ");
        if (StringUtils.isBlank(password)) {
            modelMap.put("errorAdmin", "Please enter a password");
            return "changePassword";
        }
        if (!password.equals(passwordConfirm)) {
            modelMap.put("errorAdmin", "Entered passwords do not match");
            return "changePassword";
        }

        String password1 = generalData.getPassword();
        // The old password must hash to exactly the stored admin hash before the new one is
        // accepted.
        if (!util.hashPassword(passwordOld).equals(password1)) {
            modelMap.put("errorAdmin", "Old password missmatch");
            return "changePassword";
        }

        if (!Util.isPasswordDisabled() && !StringUtils.isBlank(password1) && !Util.isDemo()) {
            generalData.setPassword(util.hashPassword(password));
            repositoryService.saveGeneralData(generalData);
            modelMap.put("infoAdmin", "New Admin Password Set!");
            return "changePassword";
        }

        modelMap.put("errorAdmin", "What you trying to do? Stop that!");
        return "changePassword";
    }

    // Sets the monitor password without asking for the old one; the admin-session check at the top
    // is the only gate. It also creates a monitor password when none is stored.
    @RequestMapping(path = "/changePassword", method = RequestMethod.POST, params = "saveMonitor")
    public String postChangePassword(HttpServletRequest request,
                               @RequestParam String password,
                               @RequestParam String passwordConfirm,
                               @SessionAttribute(required = false) SessionType sessionType,
                               ModelMap modelMap) throws NoSuchAlgorithmException {
        if (Util.isPasswordDisabled() || !Util.isAdmin(sessionType) || Util.isDemo())
            return "redirect:" + Util.buildUrl(request, "/");

        GeneralDataEntity generalData = repositoryService.getGeneralData();
        // This reads the record as loaded before the save, so the label appears on first creation
        // only when the page is next loaded.
        if (StringUtils.isNotBlank(generalData.getMonitorPassword())) modelMap.put("buttonLabelMonitor", " Change Password for Monitor ");
        if (StringUtils.isBlank(password)) {
            modelMap.put("errorMonitor", "Please enter a password");
            return "changePassword";
        }
        if (!password.equals(passwordConfirm)) {
            modelMap.put("errorMonitor", "Entered passwords do not match");
            return "changePassword";
        }

        if (!Util.isPasswordDisabled() && !Util.isDemo()) {
            generalData.setMonitorPassword(util.hashPassword(password));
            repositoryService.saveGeneralData(generalData);
            modelMap.put("infoMonitor", "New Monitor Password Set!");
            return "changePassword";
        }

        modelMap.put("errorMonitor", "What you trying to do? Stop that!");
        return "changePassword";
    }
}
