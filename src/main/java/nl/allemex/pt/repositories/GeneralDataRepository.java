/*
 * Spring Data JPA repository for GeneralDataEntity keyed by String, with only the inherited CRUD
 * methods, run in transactions that roll back on any exception.
 */
package nl.allemex.pt.repositories;

import javax.transaction.Transactional;

import nl.allemex.pt.entities.GeneralDataEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
@Transactional(rollbackOn = Exception.class)
public interface GeneralDataRepository extends JpaRepository<GeneralDataEntity, String> {

	
}
