package com.dalrevio.liberd;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the table of an entity class and its primary-key column, for example
 * {@code @TableName(value = "t_user", primaryKey = "id")}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TableName {
	String value();

	String primaryKey();
}
