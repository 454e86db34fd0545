package com.telverix.common.spring.jdbc;

import com.telverix.common.func.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.springframework.beans.BeanUtils;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.util.ReflectionUtils;

/**
 * Maps each row to a new instance of an entity annotated with Entity and Table, taking column
 * names from Column annotations on getters or fields.
 */
public class EntityBeanMapper<T> extends JoinedResultSetExtractSupport implements RowMapper<T>
{
	/**
	 * Used for extracting column information from various annotations.
	 */
	private static interface ColumnInfoExtractor
	{
		Optional<ColumnInfo> getColumnInfo(Class<?> entityClass, PropertyDescriptor propertyDescriptor);
	}

	/**
	 * Builds column information from a {@link Column} annotation, absent if there is none.
	 */
	private static Optional<ColumnInfo> getColInfo(Class<?> entityClass, Column column)
	{
		return column == null ? Optional.<ColumnInfo> absent() : Optional.of(new ColumnInfo(column.name(), column.nullable()));
	}

	/**
	 * Simple POJO for column information
	 */
	private static final class ColumnInfo
	{
		public String name;
		public boolean nullable;
		public int index;

		public ColumnInfo(String name, boolean nullable)
		{
			this.name = name;
			this.nullable = nullable;
		}
	}

	private static final ColumnInfoExtractor GETTER_COLUMN_EXTRACTOR = new ColumnInfoExtractor()
	{
		@Override
		public Optional<ColumnInfo> getColumnInfo(Class<?> entityClass, PropertyDescriptor propertyDescriptor)
		{
			Method getter = propertyDescriptor.getReadMethod();
			// A property without a getter yields no column info from this extractor.
			return getColInfo(entityClass, getter == null ? null : getter.getAnnotation(Column.class));
		}
	};

	private static final ColumnInfoExtractor FIELD_COLUMN_EXTRACTOR = new ColumnInfoExtractor()
	{
		@Override
		public Optional<ColumnInfo> getColumnInfo(Class<?> entityClass, PropertyDescriptor propertyDescriptor)
		{
			String fieldName = propertyDescriptor.getName();
			try
			{
				// getDeclaredField looks only at the entity class itself, so a field declared in a
				// superclass is not found here.
				return getColInfo(entityClass, entityClass.getDeclaredField(fieldName).getAnnotation(Column.class));
			}
			catch (NoSuchFieldException e)
			{
				//ignore
			}
			return Optional.absent();
		}
	};

	/**
	 * Order matters: the first present result is used, so a getter annotation wins over a field
	 * annotation on the same property.
	 */
	private static final List<ColumnInfoExtractor> COLUMN_INFO_EXTRACTORS = ImmutableList.of(GETTER_COLUMN_EXTRACTOR, FIELD_COLUMN_EXTRACTOR);

	private final Class<T> entityClass;
	private final String table;

	/**
	 * Recommended way to initialize mapper for a class
	 * is to use {@link #create(Class)} instead.
	 * 
	 * @param entityClass
	 */
	private EntityBeanMapper(Class<T> entityClass)
	{
		Entity entity = entityClass.getAnnotation(Entity.class);
		Table table = entityClass.getAnnotation(Table.class);
		// Both annotations are required; otherwise construction fails with
		// IllegalArgumentException.
		Preconditions.checkArgument(entity != null && table != null, "%s is not an entity class", entityClass);
		this.entityClass = entityClass;
		this.table = table.name();
	}

	/**
	 * Creates a {@link EntityBeanMapper} for provided entity class.
	 * 
	 * Note: entityClass must be a valid JPA entity class. i.e. it must be
	 * annotated with both {@link Entity} and {@link Table}
	 * 
	 * @param entityClass
	 * @return mapper for the entity class
	 */
	public static <T> EntityBeanMapper<T> create(Class<T> entityClass)
	{
		return new EntityBeanMapper<T>(entityClass);
	}

	@Override
	public T mapRow(ResultSet rs, int rowNum) throws SQLException
	{
		// Called for every row, before any column name is resolved to an index below.
		loadColumnIndexMap(rs);
		Object result;
		try
		{
			// Needs an accessible no-arg constructor. handleReflectionException always rethrows
			// unchecked; the propagate line only lets the compiler see result as assigned.
			result = entityClass.newInstance();
		}
		catch (Exception e)
		{
			ReflectionUtils.handleReflectionException(e);
			throw Throwables.propagate(e);
		}
		PropertyDescriptor[] propertyDescriptors = BeanUtils.getPropertyDescriptors(entityClass);
		for (PropertyDescriptor propertyDescriptor : propertyDescriptors)
		{
			// Get all defaults and then choose first not null on.
			ColumnInfo columnInfo = Iterables.getFirst(
					Optional.presentInstances(getColInfoExtractorFunc(propertyDescriptor).liftList().apply(COLUMN_INFO_EXTRACTORS)),
					null);
			// Properties with no Column annotation are left at the value the constructor gave
			// them.
			if (columnInfo != null)
			{
				// getColInfo creates a new ColumnInfo on every call, so writing the index here
				// leaves no state shared between rows.
				columnInfo.index = getColumnIndex(table, columnInfo.name); // Resolve column name to an index
				Object colVal = getColumnValue(rs, columnInfo, propertyDescriptor.getPropertyType());
				Method setter = propertyDescriptor.getWriteMethod();
				try
				{
					if (setter != null)
					{
						setter.invoke(result, colVal);
					}
					else
					{
						// Field may be private with only a getter
						String fieldName = propertyDescriptor.getName();
						try
						{
							Field field = entityClass.getDeclaredField(fieldName);
							field.setAccessible(true);
							field.set(result, colVal);
						}
						catch (NoSuchFieldException nsfe)
						{
							// If there is not Field and no setter couldn't have been called anyway.
						}
					}
				}
				catch (Exception e)
				{
					ReflectionUtils.handleReflectionException(e);
					throw Throwables.propagate(e);
				}
			}
		}

		return entityClass.cast(result);
	}

	/**
	 * Function applying a column info extractor to the given property.
	 * 
	 * @param propertyDescriptor
	 * @return extractor function
	 */
	private Function<ColumnInfoExtractor, Optional<ColumnInfo>> getColInfoExtractorFunc(final PropertyDescriptor propertyDescriptor)
	{
		return new Function<ColumnInfoExtractor, Optional<ColumnInfo>>()
		{
			@Override
			public Optional<ColumnInfo> apply(ColumnInfoExtractor columnInfoExtractor)
			{
				return columnInfoExtractor.getColumnInfo(EntityBeanMapper.this.entityClass, propertyDescriptor);
			}
		};
	}

	/**
	 * To get the value from RS
	 * 
	 * @param rs
	 * @param columnInfo
	 * @param colClass
	 * @return column value converted to the property type
	 * @throws SQLException
	 */
	private Object getColumnValue(ResultSet rs, ColumnInfo columnInfo, Class<?> colClass) throws SQLException
	{
		// This is a JDBC column index, which starts at 1.
		int colIdx = columnInfo.index;
		// Primitive targets read SQL NULL as 0 or false. The wrapper branches below check
		// getObject first so that NULL stays null.
		if (String.class.equals(colClass))
		{
			return rs.getString(colIdx);

		}
		else if (boolean.class.equals(colClass))
		{
			return rs.getBoolean(colIdx);

		}
		else if (double.class.equals(colClass))
		{
			return rs.getDouble(colIdx);

		}
		else if (float.class.equals(colClass))
		{
			return rs.getFloat(colIdx);

		}
		else if (int.class.equals(colClass))
		{
			return rs.getInt(colIdx);

		}
		else if (long.class.equals(colClass))
		{
			return rs.getLong(colIdx);

		}
		else if (short.class.equals(colClass))
		{
			return rs.getShort(colIdx);

		}
		else if (Date.class.equals(colClass))
		{
		    // A java.util.Date property receives a java.sql.Timestamp, which keeps the time of
		    // day.
		    return rs.getTimestamp(colIdx);
		}
		else if (Boolean.class.equals(colClass))
		{
			Object obj = rs.getObject(colIdx);
			return obj == null ? null : rs.getBoolean(colIdx);

		}
		else if (Double.class.equals(colClass))
		{
			Object obj = rs.getObject(colIdx);
			return obj == null ? null : rs.getDouble(colIdx);

		}
		else if (Float.class.equals(colClass))
		{
			Object obj = rs.getObject(colIdx);
			return obj == null ? null : rs.getFloat(colIdx);

		}
		else if (Integer.class.equals(colClass))
		{
			Object obj = rs.getObject(colIdx);
			return obj == null ? null : rs.getInt(colIdx);

		}
		else if (Long.class.equals(colClass))
		{
			Object obj = rs.getObject(colIdx);
			return obj == null ? null : rs.getLong(colIdx);

		}
		else if (Short.class.equals(colClass))
		{
			Object obj = rs.getObject(colIdx);
			return obj == null ? null : rs.getShort(colIdx);

		}
		else if (BigDecimal.class.equals(colClass))
		{
			return rs.getBigDecimal(colIdx);

		}
		else if (Enum.class.isAssignableFrom(colClass))
		{
			String colVal = rs.getString(colIdx);
			if (colVal == null)
			{
				return null;
			}
			// The column must hold the exact constant name. For example, "ACTIVE" maps to the
			// ACTIVE constant, but "active" throws IllegalArgumentException.
			return Enum.valueOf(colClass.asSubclass(Enum.class), colVal);
		}
		else
		{
			// Any other type is passed through as-is; the setter call fails if the JDBC type does
			// not match the property.
			return rs.getObject(colIdx);
		}
	}
}
