package nl.allemex.pt.entities;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;

import nl.allemex.pt.utils.types.ConfigKey2;
import nl.allemex.pt.utils.types.LogCategory;

/**
 * One setting row. The name is also the id, so saving a setting of the same name replaces the
 * stored one whatever its category.
 */
@Entity
public class SettingEntity implements Serializable {

	@Id
	private String id;

	private String name;

	private String value;

	@Enumerated(EnumType.STRING)
	private LogCategory type;

	public String getName() {
		return name;
	}

	public void setName(ConfigKey2 key) {
		setNameByString(key.name());
	}

	public void setNameByString(String name) {
		this.id = name;
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setType(LogCategory type) {
		this.type = type;
	}
}
