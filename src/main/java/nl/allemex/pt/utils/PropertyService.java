/*
 * Gives callers credential values from two sources: the stored password from the repository's
 * general-data record, and the token and license from AppPropertiesUtil.
 */
package nl.allemex.pt.utils;

import nl.allemex.pt.entities.GeneralDataEntity;
import nl.allemex.pt.services.data.RepositoryService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PropertyService {
	private final RepositoryService repositoryService;
	private final AppPropertiesUtil appPropertiesUtil;

	@Autowired
	public PropertyService(RepositoryService repositoryService, AppPropertiesUtil appPropertiesUtil) {
		this.repositoryService = repositoryService;
		this.appPropertiesUtil = appPropertiesUtil;
	}
	
	public String getPassword() {
		GeneralDataEntity generalData = repositoryService.getGeneralData();

		// With no general-data record the result is an empty string, but a record whose password
		// is null returns null.
		if(generalData == null) {
			return "";
		}

		return generalData.getPassword();
	}
	
	public String getToken() {
		return appPropertiesUtil.getToken();
	}
	
	public String getLicense() {
		return appPropertiesUtil.getLicense();
	}
	
}
