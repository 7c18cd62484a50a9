/*
 * Stores one row per field of a named entity, holding data type, label, option text, default
 * value, length, required/visible/editable flags and display order. The list queries return only
 * the visible fields of one entity, sorted by displayOrder: all of them, only the required ones,
 * or only the optional ones. A second optional query puts non-editable fields first. get looks up
 * one field by entity and field name, and isCanEdit wraps that lookup with a caller-supplied
 * fallback.
 */
package com.quaviro.sled.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.io.Serializable;
import java.util.List;

@Table(name = "EntityField")
public class EntityFieldModel extends Model implements Serializable{

	private static final long serialVersionUID = 6164350660049179825L;

	/**
	 * Value of entityName for the user entity's fields.
	 */
	public static final String USER_ENTITY = "user";

	@Column(name = "entityName")
    protected String entityName;

    @Column(name = "dataType")
    protected String dataType;

    @Column(name = "name")
    protected String name;
    
    /**
     * Read by isCanEdit and used as the first sort key in getOptionalByEntityName2.
     */
    @Column(name = "canEdit")
    protected boolean canEdit;
    
    @Column(name = "displayName")
    protected String displayName;
    
    @Column(name = "options")
    protected String options;
    
    @Column(name = "fieldTypeParams")
    protected String fieldTypeParams;
    
    @Column(name = "defaultValue")
    protected String defaultValue;
    
    /**
     * Every list query filters on isVisible=1, so rows stored with 0 never appear in them; get
     * does not filter on it.
     */
    @Column(name = "isVisible",defalut="0")
    protected boolean isVisible=true;
    
    @Column(name = "fieldType")
    protected String fieldType;
    
    @Column(name = "length",defalut="0")
    protected long length;
    
    /**
     * Splits fields between getRequireByEntityName (1) and the two optional queries (0).
     */
    @Column(name = "required",defalut="0")
    protected boolean required;
         
    @Column(name = "summary")
    protected String summary;
    
    /**
     * Ascending sort key of every list query.
     */
    @Column(name = "displayOrder",defalut="0")
    protected int  displayOrder;

	/**
	 * 判断某实体某字段是否可以编辑，找不到字段时返回默认值
	 *
	 * @param entityName
	 * @param name
	 * @param defaultValue 其他默认值
	 * @return
	 */
	public static boolean isCanEdit(String entityName, String name, boolean defaultValue){
		// get returns null when no row matches, and then the caller's defaultValue is the answer.
		EntityFieldModel fieldModel = get(entityName, name);
		return fieldModel != null ? fieldModel.isCanEdit() : defaultValue;
	}
    

    public static List<EntityFieldModel> getByEntityName(String entityName){
    	return new Select().from(EntityFieldModel.class).where("entityName=? and isVisible=1", entityName).orderBy("displayOrder asc").execute();
    }
    
    public static List<EntityFieldModel> getRequireByEntityName(String entityName){
    	// Same filter and order as getByEntityName, plus required=1.
    	return new Select().from(EntityFieldModel.class).where("entityName=? and required=1 and isVisible=1", entityName).orderBy("displayOrder asc").execute();
    }
    
    public static List<EntityFieldModel> getOptionalByEntityName(String entityName){
    	// Complement of getRequireByEntityName among visible fields: required=0.
    	return new Select().from(EntityFieldModel.class).where("entityName=? and required=0 and isVisible=1", entityName).orderBy("displayOrder asc").execute();
    }
    
    //将不可编辑的选项放到最前面
    public static List<EntityFieldModel> getOptionalByEntityName2(String entityName){
    	// The expression canEdit=0 evaluates to 1 for non-editable rows, so sorting it descending
    	// puts them first, with displayOrder breaking ties. For example, editable field X with
    	// order 1 and non-editable Y with order 5 come back as Y, X.
    	return new Select().from(EntityFieldModel.class).where("entityName=? and required=0 and isVisible=1", entityName).orderBy("canEdit=0 desc,displayOrder asc").execute();
    }
    
    public static EntityFieldModel get(String entityName, String name) {
    	// Nothing enforces uniqueness of entityName plus name; executeSingle returns the first
    	// match, or null if none.
    	return new Select().from(EntityFieldModel.class).where("entityName=? and name=?", entityName, name).executeSingle();
    }
    
	public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isCanEdit() {
		return canEdit;
	}

	public void setCanEdit(boolean canEdit) {
		this.canEdit = canEdit;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getOptions() {
		return options;
	}

	public void setOptions(String options) {
		this.options = options;
	}

	public String getFieldTypeParams() {
		return fieldTypeParams;
	}

	public void setFieldTypeParams(String fieldTypeParams) {
		this.fieldTypeParams = fieldTypeParams;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public boolean isVisible() {
		return isVisible;
	}

	public void setVisible(boolean isVisible) {
		this.isVisible = isVisible;
	}

	public String getFieldType() {
		return fieldType;
	}

	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}

	public long getLength() {
		return length;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public int getDisplayOrder() {
		return displayOrder;
	}

	public void setDisplayOrder(int displayOrder) {
		this.displayOrder = displayOrder;
	}
    
}
