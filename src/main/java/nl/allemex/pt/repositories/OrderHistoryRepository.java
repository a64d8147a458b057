/*
 * Reads order history while hiding rows whose type ends in PROCESSING; only findAllProcessing,
 * given an exact type, returns those rows.
 */
package nl.allemex.pt.repositories;

import java.util.List;

import javax.transaction.Transactional;

import nl.allemex.pt.entities.OrderHistoryEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
@Transactional(rollbackOn = Exception.class)
public interface OrderHistoryRepository extends JpaRepository<OrderHistoryEntity, Integer> {

    /**
     * Overrides the inherited findAll, so every caller of findAll gets this filtered list.
     */
    @Override
    @Query("from OrderHistoryEntity ohe where type not like '%PROCESSING'")
    List<OrderHistoryEntity> findAll();

    /**
     * A row is kept if it is not DCA or its type contains SELL; for example a DCA "BUY" is dropped
     * and a DCA "SELL" is kept.
     */
    @Query("from OrderHistoryEntity ohe where (ohe.dca = false or type like '%SELL%') and type not like '%PROCESSING'")
    List<OrderHistoryEntity> findAllWithoutDCA();

    @Query("from OrderHistoryEntity ohe where ohe.type = ?1")
    List<OrderHistoryEntity> findAllProcessing(String type);

}
