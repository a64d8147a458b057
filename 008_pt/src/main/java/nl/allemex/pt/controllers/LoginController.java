/*
 * Drives password setup, login and password changes for the web interface, storing hashed
 * passwords in the general data entity that is read and saved through RepositoryService. Login
 * compares the hash of the entered password with the admin hash first and the monitor hash second,
 * and on a match puts a SessionType into the HTTP session, which the other controllers read
 * through @SessionAttribute. Failed logins share a static counter and lockout time across all
 * sessions, and each lockout also sends a message through Telegram and Discord. A password can
 * only be set while none is stored, and changes require an admin session.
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
public class LoginController {
    /**
     * Counts failed logins from all clients since startup; only the failure branch of login
     * changes it, inside a block locked on the class.
     */
    private static int failedAttempts = 0;
    /**
     * Starts at the current time, so no lockout is active at startup; login refuses every attempt
     * while this time lies in the future.
     */
    private static LocalDateTime timeout = Util.getDateTime();
    private final TelegramService telegramService;
    private final DiscordService discordService;
    private final RepositoryService repositoryService;
    private final Util util;

    @Autowired
    public LoginController(TelegramService telegramService, DiscordService discordService, RepositoryService repositoryService, Util util) {
        this.telegramService = telegramService;
        this.discordService = discordService;
        this.repositoryService = repositoryService;
        this.util = util;
    }

    @RequestMapping(path = "/login", method = RequestMethod.GET)
    public String showForm(HttpServletRequest request, ModelMap map, @SessionAttribute(required = false) SessionType sessionType) {
        GeneralDataEntity generalData = repositoryService.getGeneralData();
        String password = generalData.getPassword();
        // A blank stored admin password means setup has not happened yet, and this check takes
        // priority over every other one here.
        if (StringUtils.isBlank(password)) {
            return "redirect:" + Util.buildUrl(request, "/setup");
        } else if (Util.isPasswordDisabled()) {
            return "redirect:" + Util.buildUrl(request, "/");
        } else if (Util.isAdmin(sessionType) || Util.isMonitor(sessionType)) {
            return "redirect:" + Util.buildUrl(request, "/monitoring");
        } else {
            // Puts the demo password into the model for the login view whenever one is configured.
            if (StringUtils.isNotBlank(Util.getDemoPassword())) {
                map.put("demoPassword", Util.getDemoPassword());
            }

            return "login";
        }
    }

    @RequestMapping(path = "/login", method = RequestMethod.POST)
    public String login(@RequestParam String password, ModelMap map, HttpServletRequest request) throws NoSuchAlgorithmException {
        // Read once, so the demo password appears on every login view returned below and the
        // lockout rule later uses the same value.
        boolean demoPasswordSet = Util.isDemoPasswordSet();
        if (demoPasswordSet) {
            map.put("demoPassword", Util.getDemoPassword());
        }

        if (StringUtils.isBlank(password)) {
            map.put("error", "Please provide a password");
            return "login";
        }

        GeneralDataEntity generalData = repositoryService.getGeneralData();
        String dataPassword = generalData.getPassword();
        String monitoringPassword = generalData.getMonitorPassword();

        HttpSession session = request.getSession();

        // The lockout test comes before any password comparison, so even a correct password is
        // refused until the timeout has passed.
        if (timeout.isAfter(Util.getDateTime())) {
            String timeoutFormatted = timeout.format(Util.getDateFormatter());
            map.put("error", String.format("You have been locked out until %s", timeoutFormatted));
            return "login";
        } else if (StringUtils.equals(dataPassword, util.hashPassword(password))) {
            // Set session attribute
            request.changeSessionId();
            // The session id is changed just before the role is stored, so an id that existed
            // before login does not end up carrying the admin role.
            session.setAttribute("sessionType", SessionType.ADMIN);
            return "redirect:" + Util.buildUrl(request, "/");
        } else if (StringUtils.equals(monitoringPassword, util.hashPassword(password))) {
            // Same id change for the monitor role; a password matching both hashes gets admin,
            // because that branch is tested first.
            request.changeSessionId();
            session.setAttribute("sessionType", SessionType.MONITOR);
            return "redirect:" + Util.buildUrl(request, "/");
        } else {
            // The class lock keeps concurrent failures from losing increments of the shared
            // counter.
            synchronized (LoginController.class) {
                failedAttempts++;

                // Every third failure sets a lockout unless demo mode is on or a demo password is
                // set, and its length grows by 5 minutes per step: 3 failures give 5 minutes, 6
                // give 10, 9 give 15.
                if ((failedAttempts % 3 == 0) && !Util.isDemo() && !demoPasswordSet) {
                    timeout = Util.getDateTime().plusMinutes((failedAttempts / 3) * 5);
                    telegramService.sendMessage("Did you forget your password? We have received multiple failed login attempts.", false);
                    discordService.sendMessage("Did you forget your password? We have received multiple failed login attempts.", false);
                }
            }
            map.put("error", "Incorrect password");
            return "login";
        }
    }

    @RequestMapping(path = "/setPassword", method = RequestMethod.GET)
    public String showFormSetPassword(HttpServletRequest request) {
        GeneralDataEntity generalData = repositoryService.getGeneralData();
        String password = generalData.getPassword();
        // The setup form is shown only while no admin password is stored, passwords are enabled
        // and demo mode is off.
        if (Util.isPasswordDisabled() || StringUtils.isNotBlank(password) || Util.isDemo()) {
            return "redirect:" + Util.buildUrl(request, "/");
        } else {
            return "password";
        }
    }

    @RequestMapping(path = "/setPassword", method = RequestMethod.POST)
    public String postSetPassword(HttpServletRequest request, @RequestParam String password, @RequestParam String passwordConfirm, @RequestParam String dfakey, ModelMap map) throws NoSuchAlgorithmException {
        if (StringUtils.isBlank(password)) {
            map.put("error", "Set a password or disable it in application.properties");
            return "password";
        }

        if (!password.equals(passwordConfirm)) {
            map.put("error", "Passwords do not match");
            return "password";
        }

        // The entered key must match the default API key
        if (!StringUtils.removeAll(Util.getApplicationValue("default_api_key"), "[^ -~]").equalsIgnoreCase(dfakey.trim())) {
            map.put("error", "Default API key missmatch");
            return "password";
        }

        GeneralDataEntity generalData = repositoryService.getGeneralData();
        String pw_ = generalData.getPassword();
        // Repeats the form's preconditions on submit, so a direct POST cannot overwrite a stored
        // password or set one in disabled or demo mode.
        if (Util.isPasswordDisabled() || StringUtils.isNotBlank(pw_) || Util.isDemo()) {
            map.put("error", "What you trying to do? Stop that!");
            return "password";
        }

        // Stores only the hash from util.hashPassword, which is the value login later compares
        // against.
        generalData.setPassword(util.hashPassword(password));
        repositoryService.saveGeneralData(generalData);
        return "redirect:" + Util.buildUrl(request, "/");
    }

    @RequestMapping(path = "/changePassword", method = RequestMethod.GET)
    public String showFormChangePassword(HttpServletRequest request, @SessionAttribute(required = false) SessionType sessionType, ModelMap map) {
        GeneralDataEntity generalData = repositoryService.getGeneralData();
        String nPw = generalData.getPassword();

        // Only an admin session with a stored admin password, outside demo mode and with passwords
        // enabled, sees the change form.
        if (Util.isPasswordDisabled() || !Util.isAdmin(sessionType) || StringUtils.isBlank(nPw) || Util.isDemo()) {
            return "redirect:" + Util.buildUrl(request, "/");
        } else {
            if (StringUtils.isNotBlank(generalData.getMonitorPassword())) {
                map.put("buttonLabelMonitor", " Change Password for Monitor ");
            }
            return "changePassword";
        }
    }


    /**
     * Spring picks this handler when the form posts a saveAdmin parameter; the monitor variant
     * below matches saveMonitor on the same path.
     */
    @RequestMapping(path = "/changePassword", method = RequestMethod.POST, params = "saveAdmin")
    public String postChangePasswordAdmin(HttpServletRequest request, @RequestParam String password, @RequestParam String passwordConfirm, @RequestParam String passwordOld, @SessionAttribute(required = false) SessionType sessionType, ModelMap map) throws NoSuchAlgorithmException {
        if (Util.isPasswordDisabled() || !Util.isAdmin(sessionType) || Util.isDemo()) {
            return "redirect:" + Util.buildUrl(request, "/");
        }

        GeneralDataEntity generalData = repositoryService.getGeneralData();

        // Set before any validation, so the monitor button label is present on every
        // changePassword view this method returns.
        if (StringUtils.isNotBlank(generalData.getMonitorPassword())) {
            map.put("buttonLabelMonitor", " Change Monitor Password ");
        }

        if (StringUtils.isBlank(password)) {
            map.put("errorAdmin", "Please enter a password");
            return "changePassword";
        }

        if (!password.equals(passwordConfirm)) {
            map.put("errorAdmin", "Entered passwords do not match");
            return "changePassword";
        }
        String pw_t = generalData.getPassword();
        String oldPw = util.hashPassword(passwordOld);

        // The old password is checked by hashing it and comparing with the stored hash; a mismatch
        // stops the change before anything is saved.
        if (!oldPw.equals(pw_t)) {
            map.put("errorAdmin", "Old password missmatch");
            return "changePassword";
        }

        String pw_ = generalData.getPassword();
        // Guards once more against disabled passwords, a blank stored hash or demo mode before the
        // new hash is written.
        if (Util.isPasswordDisabled() || StringUtils.isBlank(pw_) || Util.isDemo()) {
            map.put("errorAdmin", "What you trying to do? Stop that!");
            return "changePassword";
        }

        generalData.setPassword(util.hashPassword(password));
        repositoryService.saveGeneralData(generalData);
        map.put("infoAdmin", "New Admin Password Set!");
        return "changePassword";
    }

    @RequestMapping(path = "/changePassword", method = RequestMethod.POST, params = "saveMonitor")
    public String postChangePassword(HttpServletRequest request, @RequestParam String password, @RequestParam String passwordConfirm, @SessionAttribute(required = false) SessionType sessionType, ModelMap map) throws NoSuchAlgorithmException {
        if (Util.isPasswordDisabled() || !Util.isAdmin(sessionType) || Util.isDemo()) {
            return "redirect:" + Util.buildUrl(request, "/");
        }

        GeneralDataEntity general = repositoryService.getGeneralData();
        if (StringUtils.isNotBlank(general.getMonitorPassword())) {
            map.put("buttonLabelMonitor", " Change Password for Monitor ");
        }

        if (StringUtils.isBlank(password)) {
            map.put("errorMonitor", "Please enter a password");
            return "changePassword";
        }

        if (!password.equals(passwordConfirm)) {
            map.put("errorMonitor", "Entered passwords do not match");
            return "changePassword";
        }

        // Unlike the admin change, no old password is asked for; an admin session is enough to set
        // or replace the monitor password.
        if (Util.isPasswordDisabled() || Util.isDemo()) {
            map.put("errorMonitor", "What you trying to do? Stop that!");
            return "changePassword";
        }

        // The monitor hash goes into the same general data record, and login checks it only after
        // the admin hash.
        general.setMonitorPassword(util.hashPassword(password));
        repositoryService.saveGeneralData(general);
        map.put("infoMonitor", "New Monitor Password Set!");
        return "changePassword";

    }
}
