package nl.allemex.pt.services.data;

import nl.allemex.pt.entities.GeneralDataEntity;
import nl.allemex.pt.repositories.GeneralDataRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Thin wrapper around GeneralDataRepository with no logic of its own.
 */
@Component
public class GeneralDataService {

    private final GeneralDataRepository generalDataRepository;

    @Autowired
    public GeneralDataService(GeneralDataRepository generalDataRepository) {
        this.generalDataRepository = generalDataRepository;
    }

    public void save(GeneralDataEntity generalDataEntity) {
        generalDataRepository.save(generalDataEntity);
    }

    /**
     * The argument is used as the primary key; the result is null when no row has that key.
     */
    public GeneralDataEntity getByKey(String migrationVersion) {
        return generalDataRepository.findById(migrationVersion).orElse(null);
    }
}
