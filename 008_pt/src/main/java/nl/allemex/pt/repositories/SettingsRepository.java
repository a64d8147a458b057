/*
 * Spring Data JPA repository for settings keyed by String id, adding a read of all settings in one
 * SettingCategory.
 */
package nl.allemex.pt.repositories;

import java.util.List;

import javax.transaction.Transactional;

import nl.allemex.pt.entities.SettingEntity;
import nl.allemex.pt.utils.enums.SettingCategory;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
@Transactional(rollbackOn = Exception.class)
public interface SettingsRepository extends JpaRepository<SettingEntity, String> {

	/**
	 * Matches the entity's type field; a category with no settings gives an empty list.
	 */
	@Query("from SettingEntity se where se.type = ?1")
	public List<SettingEntity> findAllByType(SettingCategory settingCategory);

}
