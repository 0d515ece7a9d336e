/*
 * Backs the user edit form, keeping related fields in step while a user record is created or
 * edited. registerListener hooks lookups on the department, superior, post and user-type controls,
 * and beforeF7Select narrows what each lookup offers. afterCreateNewData seeds a new record from a
 * caller-supplied orgId, a default user type and the name merge style, and propertyChanged sends
 * each edited field to a handler that derives pinyin and username, the joined user type string,
 * part-time flags, org structure or the single default contact per type. Saving a new user with no
 * phone and no email first asks for confirmation, and the SAVE_CONFIRM_FLAG page cache entry
 * carries an OK answer into the re-invoked save. Closing the form clears a cache entry on the
 * parent page.
 */
package kd.bos.sec.user.plugin;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.base.utils.BaseUtils;
import kd.bos.base.utils.user.UserUtils;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.UserEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.sec.user.utils.UserOperationUtils;

/**
 * Listens to toolbar clicks and to lookups opening and closing, on top of the form lifecycle hooks
 * inherited from AbstractFormPlugin.
 */
public class UserEditPagePlugin extends AbstractFormPlugin implements ClickListener, BeforeF7SelectListener, AfterF7SelectListener
{
    private static final String PROP_USER_CONTACT_TYPE = "contacttype";
    private static final String PROP_USER_CONTACT_ENTITY = "contactentity";
    private static final String PROP_ORG_STRUCTURE = "orgstructure";
    private static final String POST = "post";
    /**
     * Serves both as the page cache key and as the prefix of confirm callback ids, so
     * confirmCallBack can recover the operation key by stripping it.
     */
    private static final String SAVE_CONFIRM_FLAG = "saveConfirmFlag";


    @Override
    public void registerListener(EventObject e)
    {
        super.registerListener(e);
        // Registers this plugin for item clicks on both toolbars, advcontoolbarap and tbmain.
        this.addItemClickListeners("advcontoolbarap", "tbmain");
        // 点事组织时不过滤组织类型
        OrgEdit orgEdit = (OrgEdit) this.getView().getControl("dpt");
        if (orgEdit != null)
        {
            orgEdit.setIsOrgBaseAdmin(true);
            // Both the method reference here and the plain registration on post route to
            // beforeF7Select, which branches on the property name.
            orgEdit.addBeforeF7SelectListener(this::beforeF7Select);
            // Only the department control gets the after-select hook, because afterF7Select
            // derives the org structure from the chosen departments.
            orgEdit.addAfterF7SelectListener(this);
        }
        UserEdit user = this.getControl("superior");
        if (user != null)
        {
            user.addBeforeF7SelectListener(this::beforeF7Select);
        }
        BasedataEdit post = this.getControl(POST);
        if (post != null)
        {
            post.addBeforeF7SelectListener(this);
        }
        MulBasedataEdit userTypesEdit = this.getControl("usertypes");
        if (userTypesEdit != null)
        {
            // Forces single selection even though usertypes is a multi-value field, so
            // userTypeChanged normally sees one id and its exact match against "6" can apply.
            userTypesEdit.addBeforeF7SelectListener(event -> {
            	ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
                formShowParameter.setMultiSelect(false);
            });
        }
    }

    @Override
    public void beforeBindData(EventObject e)
    {
        super.beforeBindData(e);
        //电话号码加国别码+86-
        String phone = this.getModel().getValue("phone").toString();
        if (!StringUtils.isBlank(phone))
        {
            // Only a bare 11-digit number starting with 1 gets the prefix, e.g. 12345678901
            // becomes +86-12345678901; a value that already holds a dash is left alone, so
            // reloading never adds the prefix twice.
            if (!phone.contains("-") && phone.length() == 11 && phone.startsWith("1"))
            {
                String areaPhone = "+86-" + phone;
                this.getModel().setValue("phone", areaPhone);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e)
    {
        // 查看参数列表，根据参数列表上创建的参数中orgId判断在创建新用户时是否需要绑定到对应的组织上
        Object orgId = this.getView().getFormShowParameter().getCustomParam("orgId");
        // A blank or "0" orgId means the caller named no department, so no position row is seeded.
        if (StringUtils.isNotBlank(orgId) && !"0".equals(orgId.toString()))
        {
            // A row is created only when the position entry is empty; otherwise row 0 is reused
            // and its department overwritten.
            if (this.getModel().getEntryRowCount("entryentity") == 0)
            {
                this.getModel().createNewEntryRow("entryentity");
            }
            this.getModel().setValue("dpt", orgId, 0);
            // Fills the org structure for the seeded row at once, since setting dpt through the
            // model does not go through afterF7Select.
            positionOrgChanged(0);
        }

        this.initUserType();
        // The flag is set on the show parameter before ns_country is cleared, so the order of
        // these two steps is kept.
        this.getView().getFormShowParameter().setCustomParam("isNSCountryAllowedNull", true);
        this.getModel().setValue("ns_country", null);
        //显示名合并规则
        long nameMergeStyleId = UserUtils.getNameMergeStyleId();
        // Zero means no merge style is configured, and ns_namestyle keeps its default.
        if (nameMergeStyleId != 0)
        {
            this.getModel().setValue("ns_namestyle", nameMergeStyleId);
        }
    }

    /**
     * 自定义用户初始化默认普通用户
     */
    private void initUserType()
    {
        // 普通用户
        String defaultType = "1";
        // usertype stores the selected type ids as a comma-joined string, which is the same format
        // userTypeChanged writes, so the single default gives "1".
        this.getModel().setValue("usertype", defaultType);
        Object[] userTypeIds =
                new Object[]
                        {
                            defaultType };
        this.getModel().setValue("usertypes", userTypeIds);
    }

    @Override
    public void afterBindData(EventObject e)
    {
        this.editAble();
        // The editable value and any +86 prefix added in beforeBindData mark the model dirty;
        // resetting the flag stops these derived values from counting as unsaved user edits.
        this.getModel().setDataChanged(false);
    }

    /**
     * 当用户未启用或用户类型分类不为1时设置不可编辑
     */
    private void editAble()
    {
        DynamicObject userObj = this.getModel().getDataEntity();
        // A disabled user is never editable, whatever types it holds.
        if (!userObj.getBoolean("enable"))
        {
            this.getModel().setValue("editable", Boolean.FALSE);
            return;
        }
        Boolean editAble = Boolean.FALSE;
        DynamicObjectCollection rows = (DynamicObjectCollection) this.getModel().getValue("usertypes");
        if (rows != null)
        {
            // The page is editable when at least one selected type has category "1"; the loop does
            // not break, but further matches leave the result unchanged.
            for (DynamicObject row : rows)
            {
                DynamicObject userTypeObj = row.getDynamicObject("fbasedataid");
                if (userTypeObj != null && "1".equals(userTypeObj.getString("category")))
                {
                    editAble = Boolean.TRUE;
                }
            }
        }
        this.getModel().setValue("editable", editAble);
    }

    /**
     * Only the first entry of the change set is read for dpt, so the row index comes from that
     * first change.
     */
    public void propertyChanged(PropertyChangedArgs e)
    {
        String propName = e.getProperty().getName();
        if ("name".equals(propName))
        {
            nameChanged(e);
        } else if ("usertypes".equals(propName))
        {
            userTypeChanged(e);
        } else if ("ispartjob".equals(propName))
        {
            partJobChanged(e);
        } else if ("dpt".equals(propName))
        {
            ChangeData changeData = e.getChangeSet()[0];
            dptChanged(changeData.getRowIndex());
        } else if ("isdefault".equals(propName) || PROP_USER_CONTACT_TYPE.equals(propName))
        {
            defaultContactChanged(e);
        }
    }

    /**
     * 名字变化联动设置全拼和简拼
     */
    private void nameChanged(PropertyChangedArgs e)
    {
        Object nameObj = this.getModel().getValue("name");
        // Clearing the name also clears both pinyin fields, while the username keeps its value.
        if (StringUtils.isBlank(nameObj))
        {
            this.getModel().setValue("fullpinyin", "");
            this.getModel().setValue("simplepinyin", "");
        } else if (isNameChanged(e))
        {
            String name = nameObj.toString();
            // 设置全拼和简拼
            try
            {
                // getSpell returns a map keyed by each input name; its inner map supplies
                // fullSpell and firstSpell. If it throws the encoding exception, none of the
                // fields below are touched.
                Map<String, Map<String, String>> result = BaseUtils.getSpell(Collections.singleton(name));
                Map<String, String> spellMap = result.get(name);
                String fullPinyin = spellMap.get("fullSpell");
                // The old full pinyin is read before being overwritten so it can be compared with
                // the username below.
                Object oldFullPinyin = this.getModel().getValue("fullpinyin");
                this.getModel().setValue("fullpinyin", fullPinyin);
                
                Object username = this.getModel().getValue("username");
                // The username is rebuilt only when blank or still equal to the previous full
                // pinyin: old pinyin abc with username abc is replaced, while a hand-typed abc01
                // is kept.
                if(StringUtils.isBlank(username) || username.equals(oldFullPinyin)) {
                	this.getModel().setValue("username", 
    						UserOperationUtils.getUserNameByFormatedFullPinyin(
    								this.getModel().getDataEntity().getLong("id"), fullPinyin,null));
                }
                String simplePinyin = spellMap.get("firstSpell");
                this.getModel().setValue("simplepinyin", simplePinyin);
            } catch (UnsupportedEncodingException ex)
            {
            }
        }
    }
    
    /**
     * For multilingual names the value is unchanged only when both collections have the same size
     * and every old entry has a new entry with the same localeid and name text. Any other value
     * type counts as changed.
     */
    private boolean isNameChanged(PropertyChangedArgs e) {
    	ChangeData changeData = e.getChangeSet()[0];
    	Object oldValue = changeData.getOldValue();
    	Object newValue = changeData.getNewValue();
    	if (oldValue instanceof LocaleDynamicObjectCollection && newValue instanceof LocaleDynamicObjectCollection) {
    		LocaleDynamicObjectCollection oldNames = (LocaleDynamicObjectCollection)oldValue;
    		LocaleDynamicObjectCollection newNames = (LocaleDynamicObjectCollection)newValue;
    		// E.g. one old entry for a single locale against two new entries returns true here
    		// without comparing texts.
    		if (oldNames.size() != newNames.size()) return true;
    		for (DynamicObject oldName : oldNames) {
    			String localeId = oldName.getString("localeid");
    			boolean isChanged = true;
    			for (DynamicObject newName : newNames) {
    				if (Objects.equals(localeId, newName.getString("localeid")) 
    						&& Objects.equals(oldName.get("name"), newName.get("name"))) {
    					isChanged = false;
    					break;
    				}
    			}
    			if (isChanged) return true;
    		}
    		return false;
    	}else {
    		return true;
    	}
    }


    private void userTypeChanged(PropertyChangedArgs e)
    {
        ChangeData data = e.getChangeSet()[0];
        Object newValue = data.getNewValue();
        // Ignores changes whose new value is not a collection, such as a cleared field.
        if (!(newValue instanceof DynamicObjectCollection))
        {
            return;
        }
        DynamicObjectCollection userTypeCol = (DynamicObjectCollection) newValue;
        StringJoiner userTypeIds = new StringJoiner(",");
        for (DynamicObject userTypeEditObj : userTypeCol)
        {
            DynamicObject userTypeObj = userTypeEditObj.getDynamicObject("fbasedataid");
            if (userTypeObj != null)
            {
                // Collects primary keys in selection order, so types 1 and 3 give "1,3".
                userTypeIds.add(userTypeObj.getPkValue().toString());
            }
        }
        String userTypeId = userTypeIds.toString();
        this.getModel().setValue("usertype", userTypeId);
        // 用户类型为6时，删除所有的职位信息和联系方式。
        if ("6".equals(userTypeId))
        {
            this.getModel().deleteEntryData("entryentity");
            this.getModel().deleteEntryData(PROP_USER_CONTACT_ENTITY);
        }
    }

    /**
     * 设置其他岗位为兼职
     */
    private void partJobChanged(PropertyChangedArgs e)
    {
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (!(newValue instanceof Boolean))
        {
            return;
        }
        boolean isPartJob = (Boolean) newValue;
        // Ticking part-time affects only that row; only unticking, which makes the current row the
        // main position, touches the others.
        if (isPartJob)
        {
            return;
        }

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        int rowCount = entryEntity.size();
        // A single position has no others to change.
        if (rowCount == 1)
        {
            return;
        }
        int curRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        // 设置其他岗位为兼职
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++)
        {
            if (curRowIndex != rowIndex)
            {
                // Every row except the current one becomes part-time, leaving the current row as
                // the only main position. Any change events these calls raise carry TRUE and
                // return at the check above, so the loop does not recurse.
                this.getModel().setValue("ispartjob",
                        Boolean.TRUE,
                        rowIndex);
            }
        }
    }

    private void positionOrgChanged(int rowIndex)
    {
        // A negative index means no row is selected, so there is nothing to update.
        if (rowIndex < 0)
        {
            return;
        }
        Set<Long> orgIds = new HashSet<>(1);
        DynamicObject posObj = this.getModel().getEntryRowEntity("entryentity", rowIndex);
        DynamicObject orgObj = posObj.getDynamicObject("dpt");
        if (orgObj == null)
        {
            // Clears the structure only when one is set, so an already empty row causes no extra
            // change.
            if (posObj.get(PROP_ORG_STRUCTURE) != null)
                this.getModel().setValue(PROP_ORG_STRUCTURE, null, rowIndex);
            return;
        }

        long orgId = orgObj.getLong("id");
        orgIds.add(orgId);
        if (orgIds.isEmpty())
        {
            return;
        }
        // Looks up the structure for the single org id; when the map has no entry for it, the
        // row's structure is set to null.
        Map<Long, DynamicObject> orgStrutMap = UserOperationUtils.getOrgStructure(orgIds);
        this.getModel().setValue(PROP_ORG_STRUCTURE, orgStrutMap.get(orgId), rowIndex);
    }

    /**
     * 当选择的组织发生变化时，清空对应职位的职务
     */
    private void dptChanged(int rowIndex)
    {
        if (rowIndex < 0)
        {
            return;
        }
        // Clears the post on the changed row, because the post lookup in beforeF7Select is filtered
        // by that row's department and an old post may not belong to the new one.
        this.getModel().setValue(POST, "", rowIndex);
    }

    /**
     * 选择组织时自动带出组织结构方案字段
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent event)
    {
        // The same listener could be attached to other lookups, so only the org control with key
        // dpt is handled.
        if (!(event.getSource() instanceof OrgEdit))
        {
            return;
        }
        OrgEdit edit = (OrgEdit) event.getSource();
        if ("dpt".equals(edit.getFieldKey()))
        {
            fillBackOrgStructure(event);
        }
    }

    private void fillBackOrgStructure(AfterF7SelectEvent event)
    {
        // 根据组织ID带出组织结构方案
        ListSelectedRowCollection selectedRows = event.getListSelectedRowCollection();
        List<Object> inputValues = event.getInputValues();
        // With nothing selected and nothing typed the lookup was cleared, so only the current
        // row's structure is emptied.
        if (CollectionUtils.isEmpty(selectedRows) && CollectionUtils.isEmpty(inputValues))
        {
            this.getModel().setValue(PROP_ORG_STRUCTURE, null, event.getCurrentRowIndex());
            return;
        }
        Set<Long> orgIds = new HashSet<>(
                CollectionUtils.isEmpty(selectedRows) ? inputValues.size() : selectedRows.size());
        if (!CollectionUtils.isEmpty(selectedRows))
        {
            for (ListSelectedRow row : selectedRows)
            {
                // Ids come from rows picked in the list as well as values typed into the field; a
                // typed value that is not a number makes Long.parseLong throw.
                orgIds.add((Long) row.getPrimaryKeyValue());
            }
        }
        if (!CollectionUtils.isEmpty(inputValues))
        {
            for (Object dptId : inputValues)
            {
                orgIds.add(Long.parseLong(dptId.toString()));
            }
        }
        if (CollectionUtils.isEmpty(orgIds))
        {
            return;
        }
        DynamicObject userObj = this.getModel().getDataEntity();
        if (userObj == null)
        {
            return;
        }
        // The structure type is derived from the user entity so the returned objects can be stored
        // in its orgstructure field.
        Map<Long, DynamicObject> orgStrutMap = UserOperationUtils.getOrgStructure(orgIds,
                UserOperationUtils.getOrgStructureDynamicObjectType(userObj));
        if (CollectionUtils.isEmpty(orgStrutMap))
        {
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // Rows are changed through set between beginInit and endInit, so propertyChanged handlers
        // do not fire for them; updateView then redraws the grid.
        this.getModel().beginInit();
        String jobNumber = "";
        // The main department is the first row that is not part-time and has a department; its
        // number is the reference for the loop below.
        for (DynamicObject positionObj : entryEntity)
        {
            if (positionObj.getBoolean("ispartjob"))
            {
                continue;
            }
            DynamicObject orgObj = positionObj.getDynamicObject("dpt");
            if (orgObj != null)
            {
                jobNumber = orgObj.getString("number");
                break;
            }
        }
        for (DynamicObject entityObj : entryEntity)
        {
            DynamicObject orgObj = entityObj.getDynamicObject("dpt");
            if (orgObj == null)
            {
                continue;
            }
            // Rows whose department was not in this selection have no map entry and are left as
            // they are.
            DynamicObject orgStructure = orgStrutMap.get(orgObj.getLong("id"));
            if (orgStructure == null)
            {
                continue;
            }
            entityObj.set(PROP_ORG_STRUCTURE,
                    orgStructure);
            // Any row whose department number differs from the main one becomes part-time, e.g.
            // main A01 and another row at B02 marks the B02 row, while another A01 row is
            // unchanged.
            if (StringUtils.isNotBlank(jobNumber) && !jobNumber.equals(orgObj.getString("number")))
            {
                entityObj.set("ispartjob", Boolean.TRUE);
            }
        }
        this.getModel().endInit();
        this.getView().updateView("entryentity");
    }

    private void defaultContactChanged(PropertyChangedArgs e)
    {
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        // A cleared contact type or checkbox cannot create a second default, so nothing is done.
        if (newValue == null)
        {
            return;
        }
        int currentIndex = changeData.getRowIndex();
        DynamicObject contactObj = this.getModel().getEntryRowEntity(PROP_USER_CONTACT_ENTITY, currentIndex);
        // 勾选是否默认
        if (newValue instanceof DynamicObject)
        {
            // 设置的值不是是否默认，则不影响其他行的值，直接返回
            if (!contactObj.getBoolean("isdefault"))
            {
                return;
            }
        } else
        {
            // 设置的值不是勾选是否默认，则不影响其他行的值，直接返回
            if (!Boolean.parseBoolean(newValue.toString()))
            {
                return;
            }
        }
        // 设置是否默认，遍历所有其他行，取消掉类型相同的是否默认的值。
        DynamicObject contactTypeObj = contactObj.getDynamicObject(PROP_USER_CONTACT_TYPE);
        if (contactTypeObj == null)
        {
            return;
        }
        long contactyTypeId = contactTypeObj.getLong("id");
        int rowCount = this.getModel().getEntryRowCount(PROP_USER_CONTACT_ENTITY);
        // Keeps one default per contact type: if rows 0 and 2 share a type and row 2 is ticked,
        // row 0 is unticked. Rows are written with set, so no change events follow for them and
        // the view is refreshed at the end.
        for (int i = 0; i < rowCount; i++)
        {
            if (i != currentIndex)
            {
                contactObj = this.getModel().getEntryRowEntity(PROP_USER_CONTACT_ENTITY, i);
                contactTypeObj = contactObj.getDynamicObject(PROP_USER_CONTACT_TYPE);
                if (contactTypeObj != null && contactyTypeId == contactTypeObj.getLong("id"))
                {
                    contactObj.set("isdefault",
                            Boolean.FALSE);
                }
            }
        }
        this.getView().updateView(PROP_USER_CONTACT_ENTITY);
    }

    public void confirmCallBack(MessageBoxClosedEvent event)
    {
        // Cancel leaves the save abandoned, since beforeDoOperation already cancelled it.
        if (event.getResult().getValue() == (MessageBoxResult.Cancel.getValue()) )
        {
            return;
        }
        String callBackId = event.getCallBackId();
        if (callBackId.startsWith(SAVE_CONFIRM_FLAG))
        {
            // The flag must be in the cache before the operation is re-invoked, so accountConfirm
            // lets this one pass. E.g. callback id saveConfirmFlagsave invokes save.
            this.getPageCache().put(SAVE_CONFIRM_FLAG, "1");
            this.getView().invokeOperation(callBackId.substring(SAVE_CONFIRM_FLAG.length()));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args)
    {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof Save)
        {
            Save saveOp = (Save) source;
            // For SaveAndNew the original operation key is used, so the confirmation replays the
            // operation the user started.
            String operationKey = saveOp instanceof SaveAndNew
                    ? ((SaveAndNew) saveOp).getOriOperateKey()
                    : saveOp.getOperateKey();
            if (accountConfirm(operationKey))
            {
                // Cancelled while the confirm dialog is open; confirmCallBack restarts the
                // operation if the user answers OK.
                args.setCancel(true);
            } else
            {
                OperateOption op = saveOp.getOption();
                // Marks saves that reach execution from this page by setting the option variable
                // isFrom_bos_user_Page to 1.
                op.setVariableValue("isFrom_bos_user_Page", "1");
            }

        }
    }

    private boolean accountConfirm(String operationKey)
    {
        IDataModel model = this.getModel();
        // Only new records are checked; a user loaded from the database saves without the prompt.
        if (model.getDataEntity().getDataEntityState().getFromDatabase())
        {
            return false;
        }

        if (!StringUtils.isNotBlank(model.getValue("phone")) && !StringUtils.isNotBlank(model.getValue("email")))
        {
            // The flag set by confirmCallBack is used once and removed, so a later save with the
            // same empty fields asks again.
            if ("1".equals(this.getPageCache().get(SAVE_CONFIRM_FLAG)))
            {
                this.getPageCache().remove(SAVE_CONFIRM_FLAG);
                return false;
            } else
            {
                // The callback id joins the flag and the operation key so confirmCallBack can
                // re-invoke the same operation; returning true tells the caller to cancel.
                this.getView().showConfirm(ResManager.getKDString("BosSecUser_9", "bos-sec-user", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(SAVE_CONFIRM_FLAG + operationKey));
                return true;
            }

        }
        return false;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args)
    {
        super.afterDoOperation(args);
        // Only the exact key save, in any letter case, matches; after it the panel is redrawn and
        // the dirty flag is reset so the saved record is not treated as changed.
        if ("save".equalsIgnoreCase(args.getOperateKey()))
        {
            this.getView().updateView("conentpanel");
            this.getModel().setDataChanged(false);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event)
    {
        ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
        String name = event.getProperty().getName();
        if ("dpt".equals(name))
        {
            listShowParameter.setCustomParam("isOrgBaseAdmin", true);
        } else if ("superior".equals(name))
        {
            // A user has one superior, so the list allows one row and preselects the current
            // superior by primary key.
            listShowParameter.setMultiSelect(false);
            Object originalValue = event.getOriginalValue();
            if (originalValue != null)
            {
                DynamicObject superiorObj = (DynamicObject) originalValue;
                listShowParameter.setSelectedRows(new Object[]
                        {
                                superiorObj.getPkValue() });
            }
        } else if (POST.equals(name))
        {
            // The post field is in the position entry, so the row's department decides which posts
            // are listed.
            int rowIndex = event.getRow();
            DynamicObject posObj = this.getModel().getEntryRowEntity("entryentity", rowIndex);
            DynamicObject orgObj = posObj.getDynamicObject("dpt");
            // Without a department no filter can be built, so the lookup is cancelled with a tip.
            if (orgObj == null)
            {
                this.getView().showTipNotification(ResManager.getKDString("UserEditPagePlugin_1", "bos-sec-user", new Object[0]));
                event.setCancel(true);
                return;
            }
            // Lists only posts whose dpt equals the row's department id.
            QFilter dptFilter = new QFilter("dpt", "=", orgObj.getLong("id"));
            listShowParameter.getListFilterParameter().getQFilters().add(dptFilter);
            //设置为自己的f7列表
            listShowParameter.setFormId("bos_listf7");
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e)
    {
        String entityName = e.getEntryProp().getName();
        if ("entryentity".equals(entityName))
        {
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            if (rowDataEntities == null || rowDataEntities.length == 0)
            {
                return;
            }
            // Only the first added row's index is used.
            int rowIndex = rowDataEntities[0].getRowIndex();
            autoSetPartJobForNewPosition(rowIndex);
        }
    }

    /**
     * 当有新增和旧的岗位信息时，其余的岗位都改为兼职
     */
    private void autoSetPartJobForNewPosition(int rowIndex)
    {

        // The first row has no earlier position, so it stays the main position.
        if (rowIndex == 0)
        {
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        int index = 0;
        // If any other row is already a main position the new row becomes part-time; if all others
        // are part-time the new row is left as the main one. E.g. adding row 1 beside a main row 0
        // marks row 1.
        for (DynamicObject positionObj : entryEntity)
        {
            if (!positionObj.getBoolean("ispartjob") && index != rowIndex)
            {
                this.getModel().setValue("ispartjob",
                        Boolean.TRUE,
                        rowIndex);
                break;
            }
            index++;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e)
    {
        super.beforeClosed(e);
        refreshListFilterCache();
    }

    private void refreshListFilterCache()
    {
        // Finds the parent page by the id on this form's show parameter; without a parent view or
        // cache there is nothing to clear.
        IFormView parentView = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
        if (parentView == null)
        {
            return;
        }
        IPageCache pageCache = parentView.getPageCache();
        if (pageCache == null)
        {
            return;
        }
        // Dropping this entry means the parent page does not reuse the value it cached before this
        // edit.
        pageCache.remove("cache_admin_charge_user");
    }

    @Override
    public void customEvent(CustomEventArgs e)
    {
        String key = e.getKey();
        // Reacts only to the cts_personal_identity event raised from the idcard control.
        if ("idcard".equals(key) && "cts_personal_identity".equals(e.getEventName()))
        {
            String appId = "cts";
            String menuItemId = "1270339492749807616";
            AppInfo app = AppMetadataCache.getAppInfo(appId);
            // Each missing piece, whether the app, the menu, its home number or its form id, shows
            // its own tip and stops before any page is opened.
            if (app == null)
            {
                this.getView().showTipNotification(ResManager.getKDString("UserEditPagePlugin_2", "bos-sec-user", new Object[0]));
                return;
            }
            AppMenuInfo menu = AppMetadataCache.getAppMenuInfo(appId, menuItemId);
            if (menu == null)
            {
                this.getView().showTipNotification(ResManager.getKDString("UserEditPagePlugin_3", "bos-sec-user", new Object[0]));
                return;
            }

            String appHomeNum = app.getHomeNum();
            String menuFormId = menu.getFormId();
            if (StringUtils.isBlank(appHomeNum) || StringUtils.isBlank(menuFormId))
            {
                this.getView().showTipNotification(ResManager.getKDString("UserEditPagePlugin_4", "bos-sec-user", new Object[0]));
                return;
            }
            String appName = app.getName().getLocaleValue();
            // Gathers what OpenPageUtils.openApp needs to open the menu's form inside the app: the
            // current view, names, form number and the menu's parameter type and parameters.
            Map<String, Object> map = new HashMap<>();

            map.put("view", this.getView());
            map.put("appname", appName);
            map.put("appmainnumber", appHomeNum);
            map.put("formnumber", menuFormId);
            map.put("parametertype", menu.getParamType());
            map.put("parameter", menu.getParams());
            map.put("menuname", menu.getName().getLocaleValue());
            OpenPageUtils.openApp(app.getNumber(), menuItemId, map, this.getView());
        }
    }
}
