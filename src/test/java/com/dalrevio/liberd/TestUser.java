/*
 * Entity for t_dalrevio_user keyed by id, whose setters setId, setUserName and setAge match the
 * columns id, user_name and age.
 */
package com.dalrevio.liberd;

@TableName(value = "t_dalrevio_user", primaryKey = "id")
public class TestUser {
	private Integer id;
	private String userName;
	private Integer age;

	public TestUser() {
	}

	/**
	 * id stays null until the database assigns it on save.
	 */
	public TestUser(String userName, Integer age) {
		this.userName = userName;
		this.age = age;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public Integer getAge() {
		return age;
	}

	public void setAge(Integer age) {
		this.age = age;
	}
}
