/*
 * Persists one cached string value per name and key pair, together with the time the entry
 * expires. The table's unique constraint allows only one row for a given name and key. equals and
 * hashCode compare every field, the value included.
 */
package nl.allemex.pt.entities;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

@Entity @Table(uniqueConstraints = @UniqueConstraint(columnNames = {"name", "ckey"},
        name = "name_key"))
public class CacheEntity implements Serializable {

    // No generator is declared, so the caller sets the id; new objects all start at 0 and would
    // share one primary key.
    @Id
    private int id;

    private String name;
    // Stored in column ckey, the name the unique constraint above refers to.
    @Column(name = "ckey")
    private String cacheKey;

    private LocalDateTime expirationTime;

    // @Lob maps the value to a large-object column, so it is not held to the default string column
    // length.
    @Lob
    private String value;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CacheEntity entity = (CacheEntity) o;
        return id == entity.id
                && Objects.equals(name, entity.name)
                && Objects.equals(cacheKey, entity.cacheKey)
                && Objects.equals(expirationTime, entity.expirationTime)
                && Objects.equals(value, entity.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, cacheKey, expirationTime, value);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public LocalDateTime getExpirationTime() {
        return expirationTime;
    }

    public String getValue() {
        return value;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    public void setExpirationTime(LocalDateTime expirationTime) {
        this.expirationTime = expirationTime;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
