package nl.allemex.pt.controllers;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import nl.allemex.pt.entities.GeneralDataEntity;
import nl.allemex.pt.entities.SettingEntity;
import nl.allemex.pt.models.PTAssistant.LicenseInfo;
import nl.allemex.pt.services.data.RepositoryService;
import nl.allemex.pt.services.social.MessagingService;
import nl.allemex.pt.utils.AppPropertiesUtil;
import nl.allemex.pt.utils.GlobalState;
import nl.allemex.pt.utils.PTAssistantApi;
import nl.allemex.pt.utils.PermissionsUtil;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.types.ConfigKey2;
import nl.allemex.pt.utils.types.NotificationChannel;
import nl.allemex.pt.utils.types.UserRole;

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
	private final MessagingService messagingService;
	private final RepositoryService repositoryService;
	private final Util util;
	private final PermissionsUtil permissionsUtil;
	private final AppPropertiesUtil appPropertiesUtil;
	private PTAssistantApi ptAssistantApi;

	@Autowired
	public LoginController(
			MessagingService messagingService,
			RepositoryService repositoryService,
			PTAssistantApi ptAssistantApi,
			AppPropertiesUtil appPropertiesUtil,
			PermissionsUtil permissionsUtil, Util util) {
		this.messagingService = messagingService;
		this.repositoryService = repositoryService;
		this.ptAssistantApi = ptAssistantApi;
		this.appPropertiesUtil = appPropertiesUtil;
		this.permissionsUtil = permissionsUtil;
		this.util = util;
	}

	@RequestMapping(path = "/login", method = RequestMethod.GET)
	public String showForm(HttpServletRequest request, @RequestParam Optional<String> info, ModelMap modelMap, @SessionAttribute(required = false) UserRole sessionType) {
		info.ifPresent(s -> modelMap.put("error", s));

		if (StringUtils.isBlank(repositoryService.getGeneralData().getPassword())) {
			return "redirect:" + util.buildFullUrl(request, "/setup/license");
		}
		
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
			if (GlobalState.timeout.isAfter(Util.getDateTime())) {
				final String s = GlobalState.timeout.format(Util.getDateFormatter());
				modelMap.put("error", String.format(Locale.US, "You have been locked out until %s", s));
				return "login";
			}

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

			final boolean supportAccess = GlobalState.supportAccessCode.getValue().isAfter(Util.getDateTime())
					&& StringUtils.isNotBlank(GlobalState.supportAccessCode.getKey())
					&& GlobalState.supportAccessCode.getKey().equalsIgnoreCase(password);

			if (StringUtils.equals(adminPassword, util.hashValue(password))) {
				doSystemChange();

				GlobalState.failedAttempts = 0;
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
		HttpSession existing = request.getSession(false);
		if (existing != null) {
			existing.invalidate();
		}
	}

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
}
