/*
 * Persists general application data under a string id: the last version, the selected
 * configuration, two password values and a migration version. equals and hashCode compare all six
 * fields, so two objects are equal only when every stored value matches.
 */
package nl.allemex.pt.entities;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
public class GeneralDataEntity implements Serializable {

    /**
     * No generator is declared, so the caller chooses and sets the id before saving.
     */
    @Id
    private String id;

    private String lastVersion;

    private String selectedConfig;

    private String password;

    private String monitorPassword;

    /**
     * Integer rather than int, so a row may carry no migration version; readers of
     * getMigrationVersion must handle null.
     */
    private Integer migrationVersion;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        GeneralDataEntity entity = (GeneralDataEntity) o;
        // Objects.equals treats two null fields as equal, so two objects with only the id set and
        // the same id compare equal.
        return Objects.equals(id, entity.id)
                && Objects.equals(lastVersion, entity.lastVersion)
                && Objects.equals(selectedConfig, entity.selectedConfig)
                && Objects.equals(password, entity.password)
                && Objects.equals(monitorPassword, entity.monitorPassword)
                && Objects.equals(migrationVersion, entity.migrationVersion);
    }

    @Override
    public int hashCode() {
        // Objects.hash accepts null fields, so hashing never fails on unset values.
        return Objects.hash(id, lastVersion, selectedConfig, password, monitorPassword, migrationVersion);
    }

    public String getId() {
        return id;
    }

    public String getLastVersion() {
        return lastVersion;
    }

    public String getSelectedConfig() {
        return selectedConfig;
    }

    public String getPassword() {
        return password;
    }

    public String getMonitorPassword() {
        return monitorPassword;
    }

    public Integer getMigrationVersion() {
        return migrationVersion;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLastVersion(String lastVersion) {
        this.lastVersion = lastVersion;
    }

    public void setSelectedConfig(String selectedConfig) {
        this.selectedConfig = selectedConfig;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setMonitorPassword(String monitorPassword) {
        this.monitorPassword = monitorPassword;
    }

    public void setMigrationVersion(Integer migrationVersion) {
        this.migrationVersion = migrationVersion;
    }
}
