/*
 * Stores settings keyed by a String id, and lists all settings of one LogCategory.
 */
package nl.allemex.pt.repositories;

import java.util.List;

import javax.transaction.Transactional;

import nl.allemex.pt.entities.SettingEntity;
import nl.allemex.pt.utils.types.LogCategory;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
@Transactional(rollbackOn = Exception.class)
public interface SettingsRepository extends JpaRepository<SettingEntity, String> {

    /**
     * Returns an empty list, not null, when no setting has the given type.
     */
    @Query("from SettingEntity se where se.type = ?1")
    List<SettingEntity> findAllByType(LogCategory logCategory);
}
