/*
 * Spring Data JPA repository for CacheEntity rows keyed by Integer id, with one extra lookup.
 */
package nl.allemex.pt.repositories;

import javax.transaction.Transactional;

import nl.allemex.pt.entities.CacheEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
@Transactional(rollbackOn = Exception.class)
public interface CacheRepository extends JpaRepository<CacheEntity, Integer> {

	/**
	 * Returns null when no row matches both name and key; more than one match makes Spring Data
	 * throw instead of picking one.
	 */
	@Query("from CacheEntity ce where ce.name = ?1 and ce.cacheKey = ?2")
	public CacheEntity getByNameAndKey(String name, String key);
	
}
