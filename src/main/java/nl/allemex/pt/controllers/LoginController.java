/*
 * Spring MVC controller for logging in and managing passwords. A submitted password is checked
 * against the stored admin and monitor values from util.hashValue, or against a time-limited
 * support code. The matching role is stored as "sessionType" in a newly created session. Failed
 * logins are counted in shared GlobalState, and every third failure sets a lockout that grows by
 * five minutes. Password reset needs the license key and keeps its own static counter and lockout.
 * New passwords are saved through RepositoryService, except that a reset is handed to configApi
 * when its base URL contains "admin".
 */
package nl.allemex.pt.controllers;

import static nl.allemex.pt.utils.Util.getDateFormatter;
import static org.apache.commons.lang3.StringUtils.equalsIgnoreCase;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import nl.allemex.pt.entities.GeneralDataEntity;
import nl.allemex.pt.entities.SettingEntity;
import nl.allemex.pt.models.PTAssistant.LicenseInfo;
import nl.allemex.pt.services.data.RepositoryService;
import nl.allemex.pt.services.social.MessagingService;
import nl.allemex.pt.utils.AppPropertiesUtil;
import nl.allemex.pt.utils.ConfigApi;
import nl.allemex.pt.utils.GlobalState;
import nl.allemex.pt.utils.PTAssistantApi;
import nl.allemex.pt.utils.PermissionsUtil;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.types.ConfigKey2;
import nl.allemex.pt.utils.types.NotificationChannel;
import nl.allemex.pt.utils.types.UserRole;

import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.SessionAttribute;

@Controller
public class LoginController {
	/**
	 * Counts license-key mismatches in postSetPassword. It is static, so it is shared by every
	 * session, and nothing in this class resets it.
	 */
	private static int failedResetPasswordAttempts = 0;
	/**
	 * Starts at the current time, so there is no reset lockout until the third mismatch moves it
	 * into the future.
	 */
	private static LocalDateTime resetPasswordTimeout = Util.getDateTime();
	private final MessagingService messagingService;
	private final RepositoryService repositoryService;
	private final Util util;
	private final PermissionsUtil permissionsUtil;
	private final AppPropertiesUtil appPropertiesUtil;
	private PTAssistantApi ptAssistantApi;
	private final ConfigApi configApi;

	@Autowired
	public LoginController(
			MessagingService messagingService,
			RepositoryService repositoryService,
			PTAssistantApi ptAssistantApi,
			AppPropertiesUtil appPropertiesUtil,
			PermissionsUtil permissionsUtil, Util util, ConfigApi configApi) {
		this.messagingService = messagingService;
		this.repositoryService = repositoryService;
		this.ptAssistantApi = ptAssistantApi;
		this.appPropertiesUtil = appPropertiesUtil;
		this.permissionsUtil = permissionsUtil;
		this.util = util;
		this.configApi = configApi;
	}

	@RequestMapping(path = "/login", method = RequestMethod.GET)
	public String showForm(HttpServletRequest request, @RequestParam Optional<String> info, ModelMap modelMap, @SessionAttribute(required = false) UserRole sessionType) {
		// An optional "info" query parameter is shown on the login page as its error message.
		info.ifPresent(s -> modelMap.put("error", s));

		// A blank stored admin password means setup has not been done, so the user is sent to
		// license setup instead of the login form.
		if (StringUtils.isBlank(repositoryService.getGeneralData().getPassword())) {
			return "redirect:" + util.buildFullUrl(request, "/setup/license");
		}
		
		// Admin, monitor and support sessions are already logged in and skip the form.
		if (permissionsUtil.isAdmin(sessionType) 
				|| (permissionsUtil.isMonitor(sessionType)) 
					|| (permissionsUtil.isSupport(sessionType))) {
			return "redirect:" + util.buildFullUrl(request, "/monitoring");
		}
		
		return "login";
	}

	@RequestMapping(path = "/login", method = RequestMethod.POST)
	public String login(@RequestParam String password, ModelMap modelMap, HttpServletRequest request) throws NoSuchAlgorithmException {
		if (StringUtils.isBlank(password)) {
			modelMap.put("error", "Please provide a password");
			return "login";
		} else {
			// The lockout is checked before any comparison, so even a correct password is refused
			// until GlobalState.timeout has passed.
			if (GlobalState.timeout.isAfter(Util.getDateTime())) {
				final String lockedUntil = GlobalState.timeout.format(Util.getDateFormatter());
				modelMap.put("error", String.format(Locale.US, "You have been locked out until %s", lockedUntil));
				return "login";
			}

			// License info is fetched once and cached globally, and only when the response has no
			// error, so a failed fetch is retried on the next login.
			LicenseInfo licenseInfo = GlobalState.licenseInfo;
            final GeneralDataEntity generalData = repositoryService.getGeneralData();
            if (licenseInfo == null ) {
                LicenseInfo fetchedInfo = ptAssistantApi.fetchLicenseInfo(appPropertiesUtil.getLicense(), generalData.getPassword());
                if(StringUtils.isBlank(fetchedInfo.getError())) {
                    GlobalState.licenseInfo = fetchedInfo;
                }
            }

			final String adminPassword = generalData.getPassword();
			final String monitorPassword = generalData.getMonitorPassword();

			// The support code is a key and expiry pair. It matches only before expiry, with a
			// non-blank key, and it is compared case-insensitively against the raw password rather
			// than a hash.
			final boolean supportAccess = GlobalState.supportAccessCode.getValue().isAfter(Util.getDateTime())
					&& StringUtils.isNotBlank(GlobalState.supportAccessCode.getKey())
					&& GlobalState.supportAccessCode.getKey().equalsIgnoreCase(password);

			// Admin is checked before monitor, so if both stored hashes are equal the login is
			// always treated as admin.
			if (StringUtils.equals(adminPassword, util.hashValue(password))) {
				doSystemChange();

				GlobalState.failedAttempts = 0;
				// The old session is dropped first, so the role is set on a new session rather
				// than on one that existed before login.
				invalidateSession(request);
				request.getSession(true).setAttribute("sessionType", UserRole.ADMIN);
				return "redirect:" + util.buildFullUrl(request, "/");
			} else if (StringUtils.equals(monitorPassword, util.hashValue(password))) {
				GlobalState.failedAttempts = 0;
				invalidateSession(request);
				request.getSession(true).setAttribute("sessionType", UserRole.MONITOR);
				return "redirect:" + util.buildFullUrl(request, "/");
			} else if (supportAccess) {
				GlobalState.failedAttempts = 0;
				invalidateSession(request);
				request.getSession(true).setAttribute("sessionType", UserRole.SUPPORT);
				return "redirect:" + util.buildFullUrl(request, "/");
			}

			// Password incorrect
			synchronized (LoginController.class) {
				GlobalState.failedAttempts++;
				if ((GlobalState.failedAttempts % 3 == 0)) {
					GlobalState.timeout = Util.getDateTime().plusMinutes((5 * (GlobalState.failedAttempts / 3)));
					messagingService.sendNotice(NotificationChannel.ALL, "Did you forget your password? We have received multiple failed login attempts.", false);
				}
			}

			modelMap.put("error", "Incorrect password");
		}

		return "login";
	}

	private void invalidateSession(HttpServletRequest request) {
		// Passing false looks up an existing session without creating a new one.
		HttpSession existing = request.getSession(false);
		if (existing != null) {
			existing.invalidate();
		}
	}

	/**
	 * Runs only while GlobalState.doSystemChange is set. It stores GlobalState.getId() as the
	 * UNIQUE_VERSION setting and as the unique version property. It writes the license, API key,
	 * secret and passphrase back with the values it just read, then saves all properties. Clearing
	 * the flag at the end makes later admin logins skip this step.
	 */
	private void doSystemChange() {
		if (GlobalState.doSystemChange) {
			String license = appPropertiesUtil.getLicense();
			String apiKey = appPropertiesUtil.getApiKey();
			String apiSecret = appPropertiesUtil.getApiSecret();
			String passphrase = appPropertiesUtil.getPassphrase();

			List<SettingEntity> settings = new ArrayList<>();

			SettingEntity dataVersion = repositoryService.getSetting(ConfigKey2.UNIQUE_VERSION);
			dataVersion.setValue(GlobalState.getId());
			settings.add(dataVersion);

			repositoryService.saveSettings(settings);

			appPropertiesUtil.setUniqueVersion(GlobalState.getId());
			appPropertiesUtil.setLicense(license);
			appPropertiesUtil.setApiKey(apiKey);
			appPropertiesUtil.setApiSecret(apiSecret);
			appPropertiesUtil.setPassphrase(passphrase);
			appPropertiesUtil.saveAll();

			GlobalState.doSystemChange = false;
		}
	}

	/**
	 * Both the set and forgot paths show the license setup page in reset mode.
	 */
	@RequestMapping(path = {"/login/setPassword", "/login/forgotPassword"}, method = RequestMethod.GET)
	public String showFormSetPassword(HttpServletRequest request, ModelMap modelMap) {
		modelMap.addAttribute("resetPassword", true);
		return "setup/license";
	}

	@RequestMapping(path = {"/login/setPassword", "/login/forgotPassword"}, method = RequestMethod.POST)
	public String postSetPassword(HttpServletRequest request, @RequestParam String password, @RequestParam String passwordConfirm, @RequestParam String license, ModelMap modelMap) throws NoSuchAlgorithmException {
		// Characters outside printable ASCII (space through tilde) are stripped, so stray control
		// or non-ASCII characters in the stored license do not break the case-insensitive
		// comparison below.
		final String currentKey = RegExUtils.removeAll(appPropertiesUtil.getLicense(), "[^ -~]");

		modelMap.addAttribute("resetPassword", true);
		// The reset lockout is checked before the license, so guesses made while locked out are
		// not counted.
		if (resetPasswordTimeout.isAfter(Util.getDateTime())) {
			String time = resetPasswordTimeout.format(getDateFormatter());
			modelMap.put("error", String.format(Locale.US, "You have been locked out until %s", time));
			return "setup/license";
		}

		// The same schedule as login applies. The 3rd mismatch locks for 5 minutes, the 6th for
		// 10, and so on.
		if (!equalsIgnoreCase(currentKey, license)) {
			failedResetPasswordAttempts++;
			if (failedResetPasswordAttempts % 3 == 0) {
				resetPasswordTimeout = Util.getDateTime().plusMinutes((failedResetPasswordAttempts/3)*5);
			}
			modelMap.put("error", "License key mismatch");
			return "setup/license";
		}

		// Password checks come after the license match, so a blank or mismatched password never
		// counts toward the reset lockout.
		if (isBlank(password)) {
			modelMap.put("error", "Set a password");
			return "setup/license";
		}
		if (!password.equals(passwordConfirm)) {
			modelMap.put("error", "Passwords do not match");
			return "setup/license";
		}

		// When the config API base URL contains "admin", the reset is sent to configApi with the
		// license and hashed password, and the user is redirected to account login. Otherwise the
		// hash is stored locally.
		if (configApi.getApiBaseUrl().contains("admin")) {
			configApi.resetExchangePassword(license, util.hashValue(password));
			return "redirect:" + util.buildFullUrl(request, "/setup/account/login?resetPassword=true");
		} else {
			GeneralDataEntity data = repositoryService.getGeneralData();
			data.setPassword(util.hashValue(password));
			repositoryService.saveGeneralData(data);
			// Clearing the login counter and setting the timeout to now lifts any login lockout,
			// so the new password works at once.
			GlobalState.failedAttempts = 0;
			GlobalState.timeout = Util.getDateTime();
			return "redirect:" + util.buildFullUrl(request, "/");
		}
	}


	/*=========================================== Change password ========================================================================================*/
	@RequestMapping(path = "/login/changePassword", method = RequestMethod.GET)
	public String showFormChangePassword(HttpServletRequest request, @SessionAttribute(required = false) UserRole sessionType, ModelMap modelMap) {
		// The change form is shown only to an admin when an admin password exists. The monitor
		// button label is added only if a monitor password is already set.
		GeneralDataEntity generalDataEntity = repositoryService.getGeneralData();

		if (permissionsUtil.isAdmin(sessionType) && !isBlank(generalDataEntity.getPassword())) {
			if (isNotBlank(generalDataEntity.getMonitorPassword())) {
				modelMap.put("buttonLabelMonitor", " Change Password for Monitor ");
			}
			return "changePassword";

		} else {
			return "redirect:" + util.buildFullUrl(request, "/");
		}
	}

	/**
	 * Results are reported through sendError status codes: 304 for every rejection and 204 on
	 * success. The "saveAdmin" parameter selects this handler over the monitor one.
	 */
	@ResponseBody
	@RequestMapping(path = "/login/changePassword", method = RequestMethod.POST, params = "saveAdmin")
	public void postChangePassAdmin(HttpServletResponse response, @RequestParam(defaultValue = "") String password, @RequestParam(defaultValue = "") String passwordConfirm, @RequestParam(defaultValue = "") String passwordOld, @SessionAttribute(required = false) UserRole sessionType) throws Exception {
		if (!permissionsUtil.isAdmin(sessionType)) {
			//not allowed
			response.sendError(304, "You are not allowed to change this password");
			return;
		}
		
		GeneralDataEntity generalDataEntity = repositoryService.getGeneralData();
		String oldPassword = generalDataEntity.getPassword();
		// Checks run in a fixed order: blank new password, confirmation mismatch, old password
		// mismatch, blank stored password, then the admin-URL restriction. Only the first failing
		// check is reported.
		if (isBlank(password)) {
			response.sendError(304, "Please enter a password");
		} else if (!password.equals(passwordConfirm)) {
			response.sendError(304, "Entered passwords do not match");
		} else if (!util.hashValue(passwordOld).equals(oldPassword)) {
			response.sendError(304, "Old password mismatch");
		} else if (isBlank(oldPassword)) {
			response.sendError(304, "What you trying to do? Stop that!");
		} else if (configApi.getApiBaseUrl().contains("admin")) {
			response.sendError(304, "You are not allowed to change password like this. Logout and click forgot password!");
		} else {
			generalDataEntity.setPassword(util.hashValue(password));
			repositoryService.saveGeneralData(generalDataEntity);

			response.sendError(204, "New Admin Password Set!");
		}
	}

	/**
	 * Selected by the "saveMonitor" parameter. Only an admin may set the monitor password, and no
	 * old monitor password is required.
	 */
	@ResponseBody
	@RequestMapping(path = "/login/changePassword", method = RequestMethod.POST, params = "saveMonitor")
	public void postChangePassMon(HttpServletResponse response, @RequestParam(defaultValue = "") String password, @RequestParam(defaultValue = "") String passwordConfirm, @SessionAttribute(required = false) UserRole sessionType) throws Exception {
		if (!permissionsUtil.isAdmin(sessionType)) {
			//not allowed
			response.sendError(304, "You are not allowed to change this password");
			return;
		}

		GeneralDataEntity generalDataEntity = repositoryService.getGeneralData();
		if (isBlank(password)) {
			response.sendError(304, "Please enter a password");
		} else if (!password.equals(passwordConfirm)) {
			response.sendError(304, "Entered passwords do not match");
		} else {
			// The monitor password is hashed the same way as the admin one, so login can compare
			// it with util.hashValue of the submitted password.
			generalDataEntity.setMonitorPassword(util.hashValue(password));
			repositoryService.saveGeneralData(generalDataEntity);
			response.sendError(204, "New Monitor Password Set!");
		}

	}
}
