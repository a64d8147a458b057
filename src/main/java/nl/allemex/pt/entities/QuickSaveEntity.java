package nl.allemex.pt.entities;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * A small value stored under a unique key, such as the DCA buy count of a pair.
 */
@Entity
public class QuickSaveEntity implements Serializable {

	@Id
	private String dkey;

	private String value;

	public String getDkey() {
		return dkey;
	}

	public void setDkey(String dkey) {
		this.dkey = dkey;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
