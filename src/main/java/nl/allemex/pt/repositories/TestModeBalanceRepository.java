/*
 * Spring Data JPA repository for test-mode balances keyed by String, with only the inherited CRUD
 * methods.
 */
package nl.allemex.pt.repositories;

import javax.transaction.Transactional;

import nl.allemex.pt.entities.TestModeBalanceEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
@Transactional(rollbackOn = Exception.class)
public interface TestModeBalanceRepository extends JpaRepository<TestModeBalanceEntity, String> {


}
