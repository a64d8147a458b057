/*
 * Gives plain JpaRepository access to ReversalPositionEntity rows by Integer id, with no custom
 * queries.
 */
package nl.allemex.pt.repositories;

import javax.transaction.Transactional;

import nl.allemex.pt.entities.ReversalPositionEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
@Transactional(rollbackOn = Exception.class)
public interface ReversalRepository extends JpaRepository<ReversalPositionEntity, Integer> {

}
