/*
 * Reads and deletes QuickSaveEntity rows keyed by the string dkey: lookups need the exact key,
 * while deletes remove every row whose key contains the given text.
 */
package nl.allemex.pt.repositories;

import javax.transaction.Transactional;

import nl.allemex.pt.entities.QuickSaveEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
@Transactional(rollbackOn = Exception.class)
public interface CacheRepository extends JpaRepository<QuickSaveEntity, String> {

    @Query("from QuickSaveEntity qse where qse.dkey = ?1")
    QuickSaveEntity findByNameAndKey(String key);

    /**
     * The match is on a substring, so key "abc" also deletes "xabcy", and any '%' or '_' in the
     * key acts as a LIKE wildcard.
     */
    @Modifying
    @Query(nativeQuery = true, value = "delete from quick_save_entity where dkey like concat('%', ?1, '%')")
    void deleteByNameAndPartialKey(String key);
}
