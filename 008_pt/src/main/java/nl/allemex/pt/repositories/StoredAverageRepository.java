/*
 * Spring Data JPA repository for stored averages keyed by String, adding a bulk delete by key.
 */
package nl.allemex.pt.repositories;

import javax.transaction.Transactional;

import nl.allemex.pt.entities.StoredAverageEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
@Transactional(rollbackOn = Exception.class)
public interface StoredAverageRepository extends JpaRepository<StoredAverageEntity, String> {

	/**
	 * One statement on the key field; a missing key deletes nothing and raises no error.
	 */
	@Modifying
	@Query("delete from StoredAverageEntity sae where sae.key = ?1")
	public void deleteByKey(String key);
	
	
}
