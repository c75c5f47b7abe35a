package com.prisavo.db.domain;

/**
 * Name/value pair stored as one row of the entries table (data_params).
 */
public class DataParams {

	public String name;
	public String value;

	public DataParams(String name, String value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public String toString() {
		return "DataParams [name=" + name + ", value=" + value + "]";
	}

}
