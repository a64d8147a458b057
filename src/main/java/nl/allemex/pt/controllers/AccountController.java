/*
 * Serves the account page for admin sessions: a GET shows the stored application-category
 * settings, and a POST writes settings sent as a JSON body and then shows the page again. Both
 * handlers redirect any session that permissionsUtil does not report as admin to the monitoring
 * page. A POST saves through repositoryService, reloads the application properties through
 * appPropertiesUtil, and only then re-reads the settings, so the page shows what was stored. Both
 * put a name-to-value map under "settings" for the "includes/account" view.
 */
package nl.allemex.pt.controllers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import nl.allemex.pt.entities.SettingEntity;
import nl.allemex.pt.services.data.RepositoryService;
import nl.allemex.pt.utils.AppPropertiesUtil;
import nl.allemex.pt.utils.GsonProvider;
import nl.allemex.pt.utils.PermissionsUtil;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.types.ConfigKey2;
import nl.allemex.pt.utils.types.LogCategory;
import nl.allemex.pt.utils.types.UserRole;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.SessionAttribute;

@Controller
@RequestMapping("/user/*")
public class AccountController {

    private static final Logger log = LogManager.getLogger(AccountController.class);

    @Autowired
    private RepositoryService repositoryService;

    @Autowired
    private Util util;

    @Autowired
    private PermissionsUtil permissionsUtil;

    @Autowired
    private AppPropertiesUtil appPropertiesUtil;

    @RequestMapping(path = "/my-account", method = RequestMethod.GET)
    public String account(ModelMap map, HttpServletRequest request, @SessionAttribute(required = false) UserRole sessionType) {
        // The role comes from the session and may be absent, since the attribute is optional; the
        // check runs before any repository access.
        if (!permissionsUtil.isAdmin(sessionType)) {
            return "redirect:" + util.buildFullUrl(request, "/monitoring");
        }

        List<SettingEntity> settingEntities = repositoryService.getSettings(LogCategory.APPLICATION);
        Map<Object, Object> settingsMap = new HashMap<>();
        // An entry whose getName or getValue throws is skipped silently; if two entries share a
        // name, the later one in the list wins.
        settingEntities.forEach(e -> {
            try {
                settingsMap.put(e.getName(), e.getValue());
            } catch (Exception exception) {
            }
        });
        map.put("settings", settingsMap);
        return "includes/account";
    }

    @RequestMapping(path = "/my-account", method = RequestMethod.POST)
    public String account(ModelMap map, @RequestBody(required = false) String changeData, HttpServletRequest request, @SessionAttribute(required = false) UserRole sessionType) {
        if (!permissionsUtil.isAdmin(sessionType)) {
            return "redirect:" + util.buildFullUrl(request, "/monitoring");
        }


        // Gson returns null for a missing or empty body, which is replaced by an empty object so
        // the loop below builds no entities.
        JsonObject jsonObject = GsonProvider.getGson().fromJson(changeData, JsonObject.class);
        if (jsonObject == null) {
            jsonObject = new JsonObject();
        }

        List<SettingEntity> entities = new ArrayList<>();
        // Only members whose name equals a ConfigKey2 constant name exactly, case included, become
        // entities; other members are ignored, so a body of {} saves an empty list.
        for (ConfigKey2 key : ConfigKey2.values()) {
            if (jsonObject.has(key.name())) {
                JsonElement element = jsonObject.get(key.name());

                SettingEntity entity = new SettingEntity();
                entity.setName(key);
                entity.setType(LogCategory.APPLICATION);
                // A JSON null is stored as an empty string; other values are stored in their
                // string form, so the number 5 becomes "5".
                if (!element.isJsonNull()) {
                    entity.setValue(element.getAsString());
                } else {
                    entity.setValue("");
                }

                entities.add(entity);
            }
        }
        repositoryService.saveSettings(entities);

        // Runs after the save so that the reload picks up the new values.
        appPropertiesUtil.loadAll();

        List<SettingEntity> settingEntities = repositoryService.getSettings(LogCategory.APPLICATION);
        Map<Object, Object> settingsMap = new HashMap<>();
        settingEntities.forEach(e -> {
            try {
                settingsMap.put(e.getName(), e.getValue());
            } catch (Exception exception) {
            }
        });
        map.put("settings", settingsMap);

        // The message is set whenever saveSettings returns without throwing, even if no key
        // matched.
        map.put("success", "Data saved succesfully");
        return "includes/account";
    }
}
