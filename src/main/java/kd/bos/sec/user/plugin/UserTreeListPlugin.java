/*
 * Drives a user list whose left tree shows administrative organizations plus two virtual nodes:
 * one for users with no department and one for external user types. It turns the focused tree node
 * into list filters. initializeTree first writes the form's custom parameters into the page cache
 * and then builds the root. Later handlers such as refreshNode, buildTreeListFilter, setFilter and
 * listRowClick read those same cache keys back, so the page cache is the state shared between
 * events. Org children load lazily through OrgTreeParam objects from getAdminOrgTreeParam, which
 * narrows the org range for controlled lookups using the list's own filters. Toolbar and operation
 * handlers open helper forms, start background synchronization tasks and pre-fill the department
 * when a user page opens.
 */
package kd.bos.sec.user.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.common.thread.BaseDataTaskType;
import kd.bos.base.common.thread.BaseDataThreadPools;
import kd.bos.base.utils.msg.BaseMessageUtils;
import kd.bos.base.utils.msg.UserMessage;
import kd.bos.base.utils.user.UserUtils;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.common.BaseAppParameterServiceHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.EntityOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.org.model.OrgTreeSearchParam;
import kd.bos.org.utils.OrgTreeUtils;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.sec.user.task.SynThirdAppTask;
import kd.bos.sec.user.task.SynUserTypeEnum;
import kd.bos.sec.user.utils.UserOperationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;

/**
 * Also listens to list row clicks: listRowClick cancels the default handling and instead moves
 * tree focus to the clicked user's department or user-type node.
 */
public class UserTreeListPlugin extends StandardTreeListPlugin implements ListRowClickListener {

	private static final Log log = LogFactory.getLog(UserTreeListPlugin.class);
	/**
	 * Id of the virtual node for users without a department. refreshNodeChildren appends it under
	 * the root, refreshNode gives it no children, and buildTreeListFilter maps it to an
	 * empty-department filter.
	 */
	private static final  String		NO_ORG									= "noOrg";
	/**
	 * Display text of that node, read from the resource bundle once per plugin instance.
	 */
	private String NODE_NAME_UNKNOWN = ResManager.getKDString("UserTreeListPlugin_0", "bos-sec-user", new Object[0]);
	/** 部门树-外部用户自定义节点ID */
	public static final String NODE_ID_EXTERNAL_USER_TYPE = "externalUserType";
	/**
	 * 树节点变化后，外部用户根节点 树节点ID 所保存的CacheKey
	 */
	public static final String EXTERNAL_NODE_ID = "buildTreeListFilter_External_nodeId";
	/**
	 * 树节点变化后，外部用户所保存的cacheKey
	 */
	public static final String BUILD_TREE_USERTYPE_FILTER = "buildTreeUserTypeFilter";
	/**
	 * Page-cache key that beforeShowAddNewPage removes when the bill opens in add-new status.
	 */
	private static final String CACHE_CHARGE_USER = "cache_charge_user";
	/**
	 * Custom parameter read by parseIncludeSubAllParam. When it is absent, the include-child box
	 * is preset only if RunModeServiceHelper.isGalaxyMode() is true.
	 */
	private static final String PARAM_IS_INCLUDE_ALLSUB = "isIncludeAllSub";
	/** 包含下级标识 */
	private static final String CHK_INCLUDE_CHILD = "chkincludechild";
	/** 受限F7 */
	private static final int F7_STYLE_CONTROLLED = 3;
	/** 分享按钮 */
	private static final String BTN_BAR_SHARE = "bar_share";

	/**
	 * Department property on the user's entry rows, used by every department filter and by the
	 * controlled-lookup org query.
	 */
	private static final String PROP_ENTRY_ENTITY_DPT = "entryentity.dpt";

	/** 受限F7时，列表过滤条件对应的组织 */
	private Set<Long> limitStyleOrgIds;

	@Override
	public void initialize() {
		// Base initialization runs first so the tree model exists before its go-back-to-root flag
		// is turned off.
		super.initialize();
		((TreeListModel) getTreeModel()).setGobackToRoot(false);
	}

	/**
	 * The custom parameters are parsed into the page cache before the root is built, because
	 * refreshNodeChildren reads isShowOtherTypeNode from that cache while the root's children
	 * load.
	 */
	public void initializeTree(EventObject e) {
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		/* 业务自定义参数 */
		Map<String, Object> customParams = listShowParameter.getCustomParams();
		log.info("【人员查询】初始化参数：" + customParams);
		log.info("【人员查询】业务设置的初始化过滤条件：" + listShowParameter.getListFilterParameter().getQFilters());
		// A missing map becomes an empty one, so every lookup below sees its parameter as absent
		// instead of failing.
		if (customParams == null) {
			customParams = new HashMap<>(0);
		}
		parseCustomParams(customParams);
		boolean isOnlyShowExternalUser = isOnlyShowExternalUser(customParams);
		if (isOnlyShowExternalUser) {
			// 只显示外部用户
			initExternalUserRootTreeNode();
		} else {
			// 初始化管理组织作为树的根节点
			initAdminOrgRootTreeNode(customParams);
		}
	}

	/**
	 * Runs after the tree exists: sets toolbar visibility, may preset the include-child box, and
	 * focuses the root when nothing is selected.
	 */
	public void afterCreateNewData(EventObject e) {
		initButtonBySystemParam();
		// 加载包含下级参数，并设置相应的标识
		parseIncludeSubAllParam();
		setFocusNodeId();
	}

	/**
	 * 没有选中节点时，焦点定位到根节点
	 */
	private void setFocusNodeId() {
		TreeView treeView = getTreeListView().getTreeView();
		TreeView.TreeState treeState = treeView.getTreeState();
		// An existing selection is kept. Focus moves to the root only when no node is selected and
		// a root exists.
		if (!CollectionUtils.isEmpty(treeState.getSelectedNodeId())) {
			return;
		}
		TreeNode root= getTreeModel().getRoot();
		if(root ==null ){
			return ;
		}
		treeView.focusNode(root);
	}

	/**
	 * 初始化 工具条上按钮的显隐
	 */
	private void initButtonBySystemParam() {
		// Reads the app parameters from cache. Each integration switch that is absent or not true
		// hides its sync button, and syncmode controls the share button.
		Map<String, Object> paramMap = BaseAppParameterServiceHelper.getParameterFromCache();
		Object syncmode = paramMap.get("syncmode");
		// A blank syncmode or the value "1" hides the share button. Any other value leaves its
		// visibility alone and only sets enabled, which is false for login user id "1".
		if (StringUtils.isBlank(syncmode) || "1".equals(syncmode.toString())){
			// 不显示分享按钮
			getView().setVisible(Boolean.FALSE,new String[]{BTN_BAR_SHARE});
		}else {
			String loginUserId = RequestContext.get().getUserId();
			if ("1".equals(loginUserId)){
				// 用户ID为1时分享按钮不可用
				getView().setEnable(Boolean.FALSE,new String[]{BTN_BAR_SHARE});
			}else {
				getView().setEnable(Boolean.TRUE,new String[]{BTN_BAR_SHARE});
			}
		}
		Object isenableding = paramMap.get("isenableding");
		// Boolean.parseBoolean ignores case, so "TRUE" keeps the button, while any other text such
		// as "yes" hides it.
		if (StringUtils.isBlank(isenableding) || !Boolean.parseBoolean(isenableding.toString())) {
			// 钉钉不启用，则隐藏钉钉同步的按钮
			this.getView().setVisible(Boolean.FALSE, new String[] {"bar_synding"});
		}

		Object isenablewxqyh = paramMap.get("isenablewxqyh");
		if (StringUtils.isBlank(isenablewxqyh) || !Boolean.parseBoolean(isenablewxqyh.toString())) {
			// 企业微信
			this.getView().setVisible(Boolean.FALSE, new String[] {"bar_synwxqyh"});
		}
		Object isenablewelink = paramMap.get("isenablewelink");
		if (StringUtils.isBlank(isenablewelink) || !Boolean.parseBoolean(isenablewelink.toString())) {
			// 华为welink不启用，则隐藏welink同步的按钮
			this.getView().setVisible(Boolean.FALSE, new String[] {"bar_synwelink"});
		}

	}

	/**
	 * 解析自定义的业务参数
	 */
	private void parseCustomParams(Map<String, Object> customParams) {
		// isOnlyShowExternalUser runs here and again in initializeTree on the same map. Both calls
		// agree, and each rewrites the cached flag.
		boolean isOnlyShowExternalUser = isOnlyShowExternalUser(customParams);
		parseExternalUserTypeParam(customParams, isOnlyShowExternalUser);
	}
	
	/**
	 * 加载包含下级参数
	 */
	private void parseIncludeSubAllParam() {
		// A blank parameter defaults to true only in galaxy mode; an explicit value wins either
		// way. The box is only ever set to true here, never cleared.
		boolean isIncludeAllSub = false;
		Object isIncludeAllSubObj = this.getView().getFormShowParameter().getCustomParam(PARAM_IS_INCLUDE_ALLSUB);
		if ( StringUtils.isBlank(isIncludeAllSubObj)) {
			if (RunModeServiceHelper.isGalaxyMode()) {
				isIncludeAllSub = true;
			}
		} else {
			isIncludeAllSub = Boolean.parseBoolean(isIncludeAllSubObj.toString());
		}
		if (isIncludeAllSub) {
			this.getView().getModel().setValue(CHK_INCLUDE_CHILD, Boolean.TRUE);
			this.getView().updateView(CHK_INCLUDE_CHILD);
		}
	}
	
	/**
	 * 解析 部门树-外部用户自定义节点 参数，需要显示哪些自定义节点
	 */
	private void parseExternalUserTypeParam(Map<String, Object> customParams, boolean isOnlyShowExternalUser) {
		// Outside a lookup, the type node always shows with "all". In a lookup, an
		// externalUserType parameter shows it with that value. With no parameter, it shows with
		// "all" only when only external users are shown.
		boolean isShowOtherTypeNode = false;
		Object externalUserType = "all";
		if (this.isUserF7()) {
			// F7上才可通过自定义参数指定外部用户类型
			Object externalUserTypeParam = customParams.get("externalUserType");
			if (StringUtils.isBlank(externalUserTypeParam)) {
				if (isOnlyShowExternalUser) {
					isShowOtherTypeNode = true;
				}
			} else {
				isShowOtherTypeNode = true;
				externalUserType = externalUserTypeParam.toString();
			}
		} else {
			isShowOtherTypeNode = true;
		}
		// getExternalUserTypeFilter reads this cached value. Removing it makes that filter null,
		// so getOtherUserTypeNode returns an empty list.
		if (isShowOtherTypeNode) {
			this.getPageCache().put(NODE_ID_EXTERNAL_USER_TYPE, externalUserType.toString().trim());
		} else {
			this.getPageCache().remove(NODE_ID_EXTERNAL_USER_TYPE);
		}
		// Stored as the text "true" or "false". refreshNodeChildren reads it back to decide
		// whether to append the type node under the root.
		this.getPageCache().put("isShowOtherTypeNode", Boolean.toString(isShowOtherTypeNode));
	}

	/**
	 * 检查是否仅显示外部用户
	 * 
	 * @param customParams
	 *            自定义参数
	 * @return 是否仅显示外部用户
	 */
	private boolean isOnlyShowExternalUser(Map<String, Object> customParams) {
		// A non-blank parameter is cast straight to boolean, so it must be a Boolean value. Each
		// call also caches the result as text under isOnlyShowExternalUser.
		boolean isOnlyShowExternalUser = false;
		Object isOnlyShowExternalUserParam = customParams.get("isOnlyShowExternalUser");
		if (StringUtils.isNotBlank(isOnlyShowExternalUserParam)) {
			isOnlyShowExternalUser = (boolean) isOnlyShowExternalUserParam;
		}
		this.getPageCache().put("isOnlyShowExternalUser", Boolean.toString(isOnlyShowExternalUser));
		return isOnlyShowExternalUser;
	}

	/**
	 * 只显示外部用户时，初始化外部用户类型节点作为树根节点
	 */
	private void initExternalUserRootTreeNode() {
		// The root has no parent id and uses the type node's own id, so refreshNode and
		// buildTreeListFilter treat it as the external-type node.
		TreeNode root = new TreeNode("", NODE_ID_EXTERNAL_USER_TYPE, getExternalUserTypeNodeName(), true);
		root.setIsOpened(true);
		// initRootNode gets a null param and so sets null children. The type children are assigned
		// after it returns, which is why this order matters.
		initRootNode(root, true, null);
		root.setChildren(this.getOtherUserTypeNode());
	}

	/**
	 * 获取外部人员类型根节点的名称
	 * 
	 * @return String
	 */
	private String getExternalUserTypeNodeName() {
		return ResManager.getKDString("UserTreeListPlugin_1", "bos-sec-user", new Object[0]);
	}

	/**
	 * 加载管理组织树根，及当前操作员所在主管理组织
	 * 
	 * @param customParams
	 *            自定义参数
	 */
	private void initAdminOrgRootTreeNode(Map<String, Object> customParams) {
		// The show-all-org checkbox stays hidden unless a non-root initRootOrgId narrows the tree.
		// Example: an initRootOrgId of 100 for which isRootOrg(1, 100) is false makes 100 the root
		// and shows the box. A root org id, or no value, keeps rootOrgId at 0.
		boolean isHideShowAllOrgCheckbox = true;
		long rootOrgId = 0;
		// 获取 可管理组织 中需要展示的根节点
		Object paramInitRootOrgId = customParams.get("initRootOrgId");
		if (StringUtils.isNotBlank(paramInitRootOrgId)) {
			// Long.parseLong throws on non-numeric text, so the parameter must be a number or its
			// decimal string.
			long initRootOrgId = Long.parseLong(paramInitRootOrgId.toString());
			if (!OrgUnitServiceHelper.isRootOrg(1, initRootOrgId)) {
				isHideShowAllOrgCheckbox = false;
				rootOrgId = initRootOrgId;
			}
		}
		Object initOrgId = customParams.get("initOrgId");
		// initOrgId is cached only when it is non-blank and not equal to initRootOrgId. A cached
		// value makes initRootNode skip loading the root's children.
		if (StringUtils.isNotBlank(initOrgId) && !initOrgId.equals(paramInitRootOrgId)) {
			this.getPageCache().put("initOrgId", initOrgId.toString());
		}
		OrgTreeParam param = getAdminOrgTreeParam();
		param.setId(rootOrgId);
		TreeNode root = OrgTreeUtils.initOrgRoot(param, getTreeListView().getTreeView(), getTreeModel());
		// If the narrowed root cannot be built, the tree falls back to id 0 through
		// getTreeRootNodeById and the checkbox is hidden again.
		if (root == null && rootOrgId != 0L) {
			isHideShowAllOrgCheckbox = true;
			param.setId(0);
			root = OrgUnitServiceHelper.getTreeRootNodeById(param);
		}

		initRootNode(root, isHideShowAllOrgCheckbox, param);
	}

	/**
	 * 加载管理组织根树节点
	 * 
	 * @param root
	 *            TreeNode
	 * @param isHideShowAllOrgCheckbox
	 *            是否隐藏显示全部组织复选框
	 * @param param
	 *            查询组织树结构
	 */
	private void initRootNode(TreeNode root, boolean isHideShowAllOrgCheckbox, OrgTreeParam param) {
		// A null root becomes a synthetic root with id "0", which buildTreeListFilter ignores, and
		// its children load straight away.
		if (root == null) {
			root = new TreeNode("", "0", ResManager.getKDString("UserTreeListPlugin_2",
					"bos-sec-user", new Object[0]));
			root.setChildren(refreshNodeChildren(root.getId(), param, true));
			root.setIsOpened(true);
		} else {
			// With an initOrgId in the cache, the root starts with no children. Otherwise the
			// children load now, with the root's long number copied onto param when param exists.
			if (StringUtils.isBlank(this.getPageCache().get("initOrgId"))) {
				if(param != null)
				param.setLongNumber(root.getLongNumber());
				root.setChildren(refreshNodeChildren(root.getId(), param, true));
			} else {
				root.setChildren(new ArrayList<>());
			}
		}
		String rootId = root.getId();
		getTreeModel().setRoot(root);
		getTreeModel().setCurrentNodeId(rootId);
		log.debug("左树根节点ID为：" + rootId);
		// The "1" written under showallorg is the flag addSubOrgFilter checks before applying the
		// initRootOrgId sub-org limit.
		if (isHideShowAllOrgCheckbox) {
			this.getView().setVisible(Boolean.FALSE, new String[] {"showallorg"});
		} else {
			this.getView().setVisible(Boolean.TRUE, new String[] {"showallorg"});
			this.getPageCache().put("showallorg", "1");
		}
	}

	/**
	 * 查询组织树的直接下级：包含用户集合
	 * 
	 * @param nodeId
	 *            节点ID
	 * @param param
	 *            查询组织树结构
	 * @param isRootNode
	 *            是否根节点
	 * @return 组织树树节点集合
	 */
	private List<TreeNode> refreshNodeChildren(String nodeId, OrgTreeParam param, boolean isRootNode) {
		// A null param yields null children. This happens on the external-only root.
		if (param == null) {
			return null;
		}
		// The same param is reused with its id overwritten, so each call loads the children of
		// nodeId.
		param.setId(Long.parseLong(nodeId));
		List<TreeNode> treeNodes = OrgUnitServiceHelper.getTreeChildren(param);
		// 根节点下追加虚拟的未分配部门节点及外部用户类型节点
		if (isRootNode) {
			// The virtual nodes are appended after the real org children with nodeId as parent, so
			// the list returned by getTreeChildren must accept add. On the root this gives the org
			// children, then noOrg, then externalUserType when the cache says true.
			TreeNode noOrgNode = new TreeNode(nodeId, NO_ORG, NODE_NAME_UNKNOWN, false);
			treeNodes.add(noOrgNode);
			boolean isShowOtherTypeNode = false;
			String isShowOtherTypeNodeCache = this.getPageCache().get("isShowOtherTypeNode");
			if (StringUtils.isNotBlank(isShowOtherTypeNodeCache)) {
				isShowOtherTypeNode = Boolean.parseBoolean(isShowOtherTypeNodeCache);
			}
			if (isShowOtherTypeNode) {
				TreeNode otherTypeNode = new TreeNode(nodeId, NODE_ID_EXTERNAL_USER_TYPE, getExternalUserTypeNodeName(), true);
				treeNodes.add(otherTypeNode);
			}
		}
		return treeNodes;
	}

	/**
	 * 组织树 虚拟子节点展开事件
	 * 
	 * @param e
	 *            RefreshNodeEvent
	 */
	public void refreshNode(RefreshNodeEvent e) {
		// noOrg never has children. Among ids with the external prefix, only the exact type node
		// gets children; leaves such as externalUserType123 get none.
		String nodeId = e.getNodeId().toString();
		if (NO_ORG.equalsIgnoreCase(nodeId)) {
			return;
		}
		if(nodeId.startsWith(NODE_ID_EXTERNAL_USER_TYPE )) {
			if(NODE_ID_EXTERNAL_USER_TYPE.equals(nodeId)) {
				e.setChildNodes(getOtherUserTypeNode());
			}
			return ;
		}

		// Org nodes get a fresh param. If the node is already in the loaded tree, its long number
		// is passed along. Virtual nodes are appended only when nodeId equals the root id.
		OrgTreeParam adminOrgTreeParam = getAdminOrgTreeParam();
		TreeNode rootNode = getTreeModel().getRoot();
		TreeNode node = OrgTreeUtils.getNode(rootNode, nodeId);
		if(node != null) {
			adminOrgTreeParam.setLongNumber(node.getLongNumber());
		}
		List<TreeNode> treeChildren = refreshNodeChildren(nodeId, adminOrgTreeParam, nodeId.equals(rootNode.getId()));
		e.setChildNodes(treeChildren);
		OrgTreeUtils.expandSingleRoot(nodeId, this.getTreeListView().getTreeView(), treeChildren);
	}

	/**
	 * 查询 组织 的入参
	 * 
	 * @return OrgTreeParam
	 */
	private OrgTreeParam getAdminOrgTreeParam() {
		// Builds a new param on each call. The org range starts from the operator's admin charge
		// orgs and is then narrowed for controlled lookups by the list filters.
		OrgTreeParam param = new OrgTreeParam();
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
 		// 当前操作员可管理组织范围
		param.setOrgRangeList(UserOperationUtils.getAdminChargeOrgs(listShowParameter, this.getPageCache()));
		addOrgByListFilterParameter(param);

		// 非F7或受限F7时，在组织范围内构建根节点
		boolean buildRootNodeInRange = !listShowParameter.isLookUp() || F7_STYLE_CONTROLLED == listShowParameter.getF7Style();
		// Example: a plain list and a lookup with F7 style 3 both build the root inside the range;
		// a lookup with any other style does not.
		param.setBuildRootNodeInRange(buildRootNodeInRange);

		return param;
	}
	
	/**
	 * 受限F7时，按列表过滤条件限制组织范围
	 * 
	 * @param param
	 */
	private void addOrgByListFilterParameter(OrgTreeParam param) {
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		// Only F7 style 3 narrows the range. A null org set means the filters name no org limit,
		// and the range is left as is.
		if (F7_STYLE_CONTROLLED != listShowParameter.getF7Style()) {
			return;
		}
		Set<Long> orgIds = getOrgByListFilterParameter(listShowParameter.getListFilterParameter().getQFilters());
		if (orgIds == null) {
			return;
		}
		List<Long> orgRangeList = param.getOrgRangeList();
		// With no existing range, the filter orgs become the range. Otherwise only ids in both
		// remain: a range [1,2,3] with orgs {2,4} leaves [2], and an empty org set empties the
		// range.
		if (orgRangeList == null) {
			param.setOrgRangeList(new ArrayList<Long>(orgIds));
		} else {
			orgRangeList.retainAll(orgIds);
		}
	}
	
	/**
	 * 获取控件上列表过滤条件对应的组织信息
	 * @param listFilters 列表过滤条件
	 * @return
	 */
	private Set<Long> getOrgByListFilterParameter(List<QFilter> listFilters) {
		// The memoized set is returned without looking at listFilters, so the first non-null
		// result holds for the life of the plugin.
		if (limitStyleOrgIds != null) {
			return limitStyleOrgIds;
		}
		if (listFilters == null || listFilters.isEmpty()) {
			return null;
		}
		//除过状态和是否启用以外，还有其他条件，则需要按照条件查询所属组织
		boolean hasCustomFilter = false;
		// Filters on enable or status alone do not limit orgs. Any other property triggers the
		// department query.
		for (QFilter filter : listFilters) {
			String proName = filter.getProperty();
			if (!"enable".equals(proName) && !"status".equals(proName)) {
				hasCustomFilter = true;
				break;
			}
		}
		if (!hasCustomFilter) {
			return null;
		}
		List<QFilter> filters = new ArrayList<>(listFilters);
		limitStyleOrgIds = new HashSet<>(64);
		// Collects each matching user's department id. Try-with-resources closes the DataSet even
		// if reading a row fails.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("UserTreeListPlugin.getOrgByListFilterParameter", "bos_user",
				PROP_ENTRY_ENTITY_DPT, filters.toArray(new QFilter[filters.size()]), "");) {
			for (Row row : dataSet) {
				limitStyleOrgIds.add(row.getLong(PROP_ENTRY_ENTITY_DPT));
			}
		}
		return limitStyleOrgIds;
	}


	/**
	 * 树节点 非组织节点 user_type 用户类别 树结构数据
	 * 
	 * @return 外部用户类别节点集合
	 */
	private List<TreeNode> getOtherUserTypeNode() {

		// Without a type filter no types are listed. Otherwise enabled, visible user types
		// matching it are loaded from cache, ordered by number.
		QFilter externalUserTypeFilter = getExternalUserTypeFilter();
		if (externalUserTypeFilter == null) {
			return new ArrayList<>();
		}

		QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);// 启用
		QFilter visibleFilter = new QFilter("isvisible", "=", Boolean.TRUE);
		QFilter[] filters = new QFilter[] { enableFilter, visibleFilter, externalUserTypeFilter };
		Map<Object, DynamicObject> typeMap = BusinessDataServiceHelper.loadFromCache("bos_usertype",
				"id,number,name", filters, "number");
		if (typeMap == null || typeMap.isEmpty()) {
			return new ArrayList<>();
		}
		List<TreeNode> typeNodes = new ArrayList<>(typeMap.size());

		// Each child id is the type node id followed by the type id, so type 123 gives
		// externalUserType123. buildTreeListFilter and refreshNode later parse that id by its
		// prefix.
		for (DynamicObject typeObj : typeMap.values()) {
			TreeNode typeNode = new TreeNode(NODE_ID_EXTERNAL_USER_TYPE,
					NODE_ID_EXTERNAL_USER_TYPE + typeObj.getString("id"), typeObj.getString("name"));
			typeNodes.add(typeNode);
		}
		return typeNodes;
	}
	
	/**
	 * 获取外部用户类别权限过滤条件。
	 * 
	 * @return QFilter 查询过滤条件
	 */
	private QFilter getExternalUserTypeFilter() {
		QFilter idFilter = null;
		// "all", in any case, selects types with category "2". Any other value goes through
		// getExternalUserTypeSet and becomes an id filter, and an empty set yields null.
		String externalUserType = this.getPageCache().get(NODE_ID_EXTERNAL_USER_TYPE);
		if (StringUtils.isBlank(externalUserType)) {
			return idFilter;
		}
		if ("all".equalsIgnoreCase(externalUserType)) {
			idFilter = new QFilter("category", "=", "2");
		} else {
			Set<String> userTypeSet = UserOperationUtils.getExternalUserTypeSet(externalUserType);
			if (userTypeSet.isEmpty()) {
				return idFilter;
			}
			List<Long> ids = new ArrayList<>(userTypeSet.size());
			for (String userTypeId : userTypeSet) {
				// Long.valueOf throws NumberFormatException if any returned id is not numeric.
				ids.add(Long.valueOf(userTypeId));
			}
			idFilter = new QFilter("id", "in", ids);
		}
		return idFilter;
	}

	/**
	 * 判断当前用户是否有该组织的权限。
	 * 
	 * @param chargeOrgList
	 *            UserOperationUtils.getAdminChargeOrgs(), 获取管理组织及权限范围的交集值
	 * @param nodeId
	 *            组织id
	 * @return boolean
	 */
	private boolean isOrgInCharge(List<Long> chargeOrgList, String nodeId) {
		// A null list means no range limit, so every node counts as in charge. Otherwise ids are
		// compared as strings, so nodeId "100" matches a Long 100 in the list.
		if (chargeOrgList == null) {
			return true;
		}
		boolean isInitDepartment = false;
		for (int i = 0, max = chargeOrgList.size(); i < max; i++) {
			Object orgId = chargeOrgList.get(i);
			if (nodeId.equals(orgId.toString())) {
				isInitDepartment = true;
				break;
			}
		}
		return isInitDepartment;
	}

	/**
	 * 是否人员F7
	 * 
	 * @return boolean
	 */
	private boolean isUserF7() {
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		return listShowParameter.isLookUp();
	}

	/**
	 * 展开部门树某个节点
	 * 
	 * @param e
	 *            展开部门树树节点事件
	 */
	public void expendTreeNode(TreeNodeEvent e) {
		// Expands the node, then asks OrgTreeUtils to focus the initial org node for the "01"
		// argument.
		treeListView.getTreeView().expand(e.getNodeId().toString());
		OrgTreeUtils.focusInitOrgTreeNode((ListView) this.getView(), "01");
	}

	/**
	 * 部门树点击节点事件：加载其下级
	 * 
	 * @param e
	 *            部门树点击事件
	 */
	public void treeNodeClick(TreeNodeEvent e) {
		// Ids are passed as strings, and String.valueOf turns a null parent into the text "null".
		treeListView.getTreeView().queryTreeNodeChildren(String.valueOf(e.getParentNodeId()),
				String.valueOf(e.getNodeId()));
	}

	/**
	 * 部门树点击节点事件：过滤界面用户
	 * 
	 * @param e
	 *            部门树 构建单据事件
	 */
	public void buildTreeListFilter(BuildTreeListFilterEvent e) {
		// The event is cancelled first, so every return path below leaves it cancelled. Filters
		// reach the list only through addQFilter.
		e.setCancel(true);
		// Once a filter-container search click has set this flag, this method adds no tree filter.
		if(isFilterContainerSearchClick) {
			return ;
		}
		String nodeId = e.getNodeId().toString();
		// 根节点
		if ("0".equals(nodeId)) {
			return;
		}
		QFilter treeListFilter = null;
		List<Long> userTypeIds = null;
		if (NO_ORG.equals(nodeId)) {
			// 未分配部门的用户
			treeListFilter = QFilter.isNull(PROP_ENTRY_ENTITY_DPT);
			userTypeIds = UserUtils.getUserTypeByCategory("1");// 加入类型过滤
		} else if (nodeId.startsWith(NODE_ID_EXTERNAL_USER_TYPE)) {
			this.getView().getFormShowParameter().setCustomParam(EXTERNAL_NODE_ID, nodeId);
			if (NODE_ID_EXTERNAL_USER_TYPE.equals(nodeId)) {
				// 用户类别节点
				boolean isChkincludechild = (boolean) this.getModel().getValue(CHK_INCLUDE_CHILD);
				if (isChkincludechild) {
					// 包含下级时，显示全部外部用户
					userTypeIds = UserUtils.getUserTypeByCategory("2");// 加入类型过滤
				} else {
					userTypeIds = new ArrayList<>(0);
				}
			} else {
				// 用户类别下级节点
				String userTypeId = StringUtils.substringAfterLast(nodeId, NODE_ID_EXTERNAL_USER_TYPE);
				if (StringUtils.isNotBlank(userTypeId)) {
					userTypeIds = new ArrayList<>(1);
					userTypeIds.add(Long.valueOf(userTypeId));
				}
			}
		} else {
			long orgId = Long.parseLong(nodeId);
			// With include-child checked, a non-single-root org filters on all its sub-orgs, while
			// a single root adds no org filter at all. Unchecked filters on exactly that
			// department.
			if (Boolean.parseBoolean(this.getModel().getValue(CHK_INCLUDE_CHILD).toString())) {
				if (!OrgTreeUtils.isSingleRoot(1, orgId)) {
					treeListFilter = getNotRootNodeFilter(orgId);
				}
			} else {
				treeListFilter = new QFilter(PROP_ENTRY_ENTITY_DPT, "=", orgId);
			}
		}

		// 缓存用户类型过滤
		this.getView().getFormShowParameter().setCustomParam(BUILD_TREE_USERTYPE_FILTER, userTypeIds);

		QFilter userTypesFilter = UserUtils.getUserTypesLikeFilter(userTypeIds);
		// Org and type filters are joined with AND when both exist, and either one is used alone
		// otherwise. Example: noOrg yields dpt is null AND the category "1" type filter.
		if (treeListFilter == null) {
			treeListFilter = userTypesFilter;
		} else if (userTypesFilter != null) {
			treeListFilter = treeListFilter.and(userTypesFilter);
		}
		if (treeListFilter != null) {
			e.addQFilter(treeListFilter);
		}
	}
	
	/**
	 * 包含下级复选框选中时，树节点为非根节点的过滤条件
	 * 
	 * @param orgId
	 *            当前树节点组织
	 * @return 查询过滤条件
	 */
	private QFilter getNotRootNodeFilter(long orgId) {
		// A null result from getSubOrgIdIncludeGrand becomes an empty list, so the in filter is
		// still built.
		List<Long> orgIds = new ArrayList<>(1);
		orgIds.add(Long.valueOf(orgId));
		List<Long> orgIncludeSubs = OrgViewUtils.getSubOrgIdIncludeGrand("01", orgIds,
				true, null);
		if (Objects.isNull(orgIncludeSubs)) {
			orgIncludeSubs = Collections.emptyList();
		}
		QFilter treeListFilter = new QFilter(PROP_ENTRY_ENTITY_DPT, "in", orgIncludeSubs);
		return treeListFilter;
	}

	private boolean isFilterContainerSearchClick;
	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		// The flag is set before the base handler runs. The list-row-click cache is removed after
		// it.
		isFilterContainerSearchClick = true;
		super.filterContainerSearchClick(args);
		OrgTreeUtils.removeListRowClickCache(this.getPageCache());
	}


	/**
	 * 列表过滤：追加下级组织过滤条件
	 * 
	 * @param e
	 *            过滤事件
	 */
	public void setFilter(SetFilterEvent e) {
		// The filter is appended to the event's own list, so it takes effect by mutation.
		List<QFilter> filters = e.getQFilters();
		addSubOrgFilter(filters);
	}

	private void addSubOrgFilter(List<QFilter> filters) {
		// 显示全部组织时不追加限制条件
		if ((boolean) getModel().getValue("showallorg")) {
			return;
		}
		// 外部用户 不追加限制条件
		String focusNodeId = treeListView.getTreeView().getTreeState().getFocusNodeId();
		if (StringUtils.isNotBlank(focusNodeId) && focusNodeId.startsWith(NODE_ID_EXTERNAL_USER_TYPE)) {
			return;
		}
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Object initRootOrgId = customParams.get("initRootOrgId");
		if (StringUtils.isBlank(initRootOrgId)) {
			return;
		}
		if (!"1".equals(this.getPageCache().get("showallorg"))) {
			return;
		}
		String cacheKey = "initRootOrgId_subOrgQFilter";
		String subOrgQFilterCache = this.getPageCache().get(cacheKey);
		QFilter subOrgFilter;
		// The sub-org filter is built once and kept as JSON in the page cache; later calls
		// deserialize it. The null-department OR is added each time to the working copy, so the
		// cached form never contains it.
		if (StringUtils.isBlank(subOrgQFilterCache)) {
			List<Long> subOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(1L, Collections.singletonList(Long.valueOf(initRootOrgId.toString())), true);
			subOrgFilter = new QFilter(PROP_ENTRY_ENTITY_DPT, "in", subOrgList);
			this.getPageCache().put(cacheKey, SerializationUtils.toJsonString(subOrgFilter));
		} else {
			subOrgFilter = SerializationUtils.fromJsonString(subOrgQFilterCache, QFilter.class);
		}
		subOrgFilter = subOrgFilter.or(QFilter.isNull(PROP_ENTRY_ENTITY_DPT));
		filters.add(subOrgFilter);
	}

	/**
	 * 包含下级、显示全部组织 checkbox 点击事件
	 * 
	 * @param e
	 *            PropertyChangedArgs
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// 发生改变的字段
		String proName = e.getProperty().getName();
		// Both branches run inside showLoading. Toggling include-child re-clicks the focused node
		// so the list filter is rebuilt with the new box value; with no focus nothing refreshes.
		BaseMessageUtils.showLoading(getView(), () -> {
			if (CHK_INCLUDE_CHILD.equals(proName)) {
				TreeView tv = this.treeListView.getTreeView();
				Map<String, Object> focusMap = tv.getTreeState().getFocusNode();
				if (focusMap != null) {
					tv.treeNodeClick(String.valueOf(focusMap.get("parentid")), String.valueOf(focusMap.get("id")));
				}
			} else if ("showallorg".equals(proName)) {
				showAllOrg();
			}
		});
	}

	/**
	 * 显示全部组织
	 */
	private void showAllOrg() {
		// Checked means rootOrgId 0, the whole tree; unchecked restores initRootOrgId as the root.
		// Without that parameter nothing happens.
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		/* 加载左树 业务参数 */
		Object paramInitRootOrgId = customParams.get("initRootOrgId");
		if (paramInitRootOrgId == null) {
			return;
		}
		long rootOrgId = 0;
		if (!(Boolean) this.getModel().getValue("showallorg")) {
			rootOrgId = Long.parseLong(paramInitRootOrgId.toString());
		}
		OrgTreeParam param = getAdminOrgTreeParam();
		param.setId(rootOrgId);
		OrgTreeUtils.fireClickShowAllOrgCheckBox((ListView) this.getView(), param);
	}

	/**
	 * 新增人员-需要帮助填充所在部门信息
	 * 
	 * @param e
	 *            事件
	 */
	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		BillShowParameter parameter = e.getParameter();
		beforeShowAddNewPage(parameter);
	}

	/**
	 * 打开人员页面前，按当前树节点填充部门信息
	 * 
	 * @param parameter
	 *            BillShowParameter
	 */
	private void beforeShowAddNewPage(BillShowParameter parameter) {
		// Status is checked both as the enum and as its int value, and either match clears the
		// cached charge user.
		if (BillOperationStatus.ADDNEW.equals(parameter.getBillStatus())
				|| BillOperationStatus.ADDNEW.getValue() == parameter.getBillStatusValue().intValue()) {
			this.getPageCache().remove(CACHE_CHARGE_USER);
		}
		// Without a focused node the root id is used, for example "0" for the synthetic root.
		String nodeId = treeListView.getTreeView().getTreeState().getFocusNodeId();
		if (StringUtils.isBlank(nodeId)) {
			// 没有节点被选中时，默认取根节点
			TreeNode rootNode = treeListView.getTreeModel().getRoot();
			nodeId = rootNode.getId();
		}
		boolean isInitDepartment = false;
		// Virtual nodes never pre-fill the department. An org node pre-fills only when
		// isOrgInCharge accepts it; otherwise orgId is set to an empty string rather than left
		// unset.
		if (!NO_ORG.equalsIgnoreCase(nodeId)
				&& !nodeId.startsWith(NODE_ID_EXTERNAL_USER_TYPE)) {
			isInitDepartment = isOrgInCharge(
					UserOperationUtils.getAdminChargeOrgs((ListShowParameter) this.getView().getFormShowParameter(),
							this.getPageCache()),
					nodeId);
		}
		if (isInitDepartment) {
			parameter.setCustomParam("orgId", nodeId);
		} else {
			parameter.setCustomParam("orgId", "");
		}
	}

	/**
	 * 工具条各按钮点击前事件
	 * 
	 * @param evt 点击事件
	 */
	public void beforeItemClick(BeforeItemClickEvent evt) {
		// Marks syncToYzj in the page cache on every toolbar click, not only the share button.
		getPageCache().put("syncToYzj", "1");
		switch (evt.getItemKey()) {
		case BTN_BAR_SHARE:
			chatYZJ(evt);
			break;
		default:
			break;
		}
	}

	private void chatYZJ(BeforeItemClickEvent evt) {
		BillList billList = this.getControl("billlistap");
		ListSelectedRowCollection listSelect = billList.getSelectedRows();
		// With no selected rows a tip is shown. The click is cancelled on both paths, so the
		// default item handling never runs for this button.
		if (Utils.isListEmpty(listSelect)) {
			getView().showTipNotification(UserMessage.getMessage("M00056"));
			evt.setCancel(true);
			return;
		}
		int count = listSelect.size();
		List<Long> lstUserId = new ArrayList<>(count);
		for (ListSelectedRow row : listSelect) {
			// The cast requires the primary keys to be long values.
			long userId = (long) row.getPrimaryKeyValue();
			lstUserId.add(userId);
		}

		UserOperationUtils.chatYZJ(getView(), lstUserId);
		evt.setCancel(true);
	}

	/**
	 * 工具条各按钮点击事件
	 * 
	 * @param evt 点击事件
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		// Base handling runs before bar_director opens the director form.
		super.itemClick(evt);
		switch (evt.getItemKey()) {
		case "bar_director":
			showOrgDirectorForm();
			break;
		default:
			break;
		}
	}

	/**
	 * 操作后事件
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		// Each sync operation runs only if its token check passes. The task is queued with the
		// request context, and the progress form opens at once without waiting for it.
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		switch (operateKey) {
		case "dingtalksynchronization":
			if (UserOperationUtils.checkDdConfigByToken(this.getView())) {
				BaseDataThreadPools.executeIncludeRequestContext(
						new SynThirdAppTask(this.getView(), SynUserTypeEnum.DINGDING), BaseDataTaskType.USER_SYN_DINGDING);
				showSynProgress(ResManager.getKDString("BosSecUser_5", "bos-sec-user", new Object[0]));
			}
			break;
		case "wechatsynchronization":
			if (UserOperationUtils.checkWxConfigByToken(this.getView())) {
				BaseDataThreadPools.executeIncludeRequestContext(
						new SynThirdAppTask(this.getView(), SynUserTypeEnum.WXQYH), BaseDataTaskType.USER_SYN_WECHAT);
				showSynProgress(ResManager.getKDString("BosSecUser_6", "bos-sec-user", new Object[0]));
			}
			break;
		case "hwwelinksynchronization":
			if (UserOperationUtils.checkWlConfigByToken(this.getView())) {
				BaseDataThreadPools.executeIncludeRequestContext(
						new SynThirdAppTask(this.getView(), SynUserTypeEnum.WELINK), BaseDataTaskType.USER_SYN_WELINK);
				showSynProgress(ResManager.getKDString("BosSecUser_7", "bos-sec-user", new Object[0]));
			}
			break;
		default:
		}
	}
	
	private void showOrgDirectorForm() {
		// The focused node id is passed as org as is, even for a virtual node or null. user is set
		// only when a row is current.
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bos_user_director");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

		formShowParameter.setCustomParam("org", getTreeListView().getTreeView().getTreeState().getFocusNodeId());

		// 选中的人员ID
		BillList billList = this.getControl("billlistap");
		ListSelectedRow row = billList.getCurrentSelectedRowInfo();
		if (row != null) {
			formShowParameter.setCustomParam("user", row.getPrimaryKeyValue());
		}
		this.getView().showForm(formShowParameter);
	}

	/**
	 * 人员行单击
	 * 
	 * @param evt 行单击事件
	 */
	public void listRowClick(ListRowClickEvent evt) {
		// The default row click is cancelled, and focusTreeNodeAfterListRowClick decides whether
		// the tree should follow the row.
		evt.setCancel(true);
		if (!OrgTreeUtils.focusTreeNodeAfterListRowClick(evt, this.getPageCache())) {
			return;
		}
		ListSelectedRow row = evt.getCurrentListSelectedRow();
		// A row without an entry key has no position entry, so no department node can be chosen.
		Object entryId = row.getEntryPrimaryKeyValue();
		if (entryId == null) {
			return;
		}
		Object userId = row.getPrimaryKeyValue();
		long orgId;
		Object[] userInfo = getListRowClickOrgId(userId, (long) entryId);
		// A null usertype counts as "1".
		String userType = userInfo[1] == null ?
				"1"
				: userInfo[1].toString();
		// First try to keep a focused type node, then the entry's department, and with no
		// department fall back to a node for the user's types. Example: focus externalUserType5
		// with usertype "2,5" keeps that focus.
		String focusNodeId = getDefaultFocusNodeIdByUserType(userType);
		if (StringUtils.isBlank(focusNodeId)) {
			orgId = (long) userInfo[0];
			if (orgId == 0) {
				focusNodeId = getFocusNodeIdByUserType(userType);
			} else {
				focusNodeId = Long.toString(orgId);
			}
		}
		OrgTreeSearchParam searchParam = new OrgTreeSearchParam(focusNodeId, (ListView) this.getView(), "01");
		searchParam.setSearchById(true);
		OrgTreeUtils.searchFromLazyOrgTree(searchParam);
	}

	/**
	 * 如果当前树上选择的是用户类型
	 * 则尽可能的选择该用户类型节点
	 * @param userType
	 * @return String
	 */
	private String getDefaultFocusNodeIdByUserType(String userType) {
		// Returns the focused id only when it equals the prefix plus one of the comma-separated
		// types. The bare externalUserType node never matches, and an empty string means no match.
		TreeView treeView = getTreeListView().getTreeView();
		String focusNodeId = treeView.getTreeState().getFocusNodeId();
		if(focusNodeId != null && focusNodeId.startsWith(NODE_ID_EXTERNAL_USER_TYPE)) {
			if (!focusNodeId.startsWith(NODE_ID_EXTERNAL_USER_TYPE)) {
				return "";
			}
			String[] userTypes = userType.split(",");
			for (String type :userTypes
			) {
				if(focusNodeId.equals(NODE_ID_EXTERNAL_USER_TYPE + type)) {
					return focusNodeId;
				}
			}
		}
		return "";
	}

	/**
	 * 根据外部人员类型获取对应的树节点
	 * @param userType
	 * @return String
	 */
	private String getFocusNodeIdByUserType(String userType) {
		// Builds candidate nodes from the types: "1" or "6" alone map to noOrg. In a list, "1"
		// maps to noOrg unless only external users are shown, and each other type maps to its type
		// node, so "1,3" gives [noOrg, externalUserType3].
		String focusUserTypeNodeId = null;
		List<String> userTypeNodeIds = new ArrayList<>(16);
		if ("1".equals(userType)
				|| "6".equals(userType)) {
			userTypeNodeIds.add(NO_ORG);
		} else {
			// This call also rewrites the isOnlyShowExternalUser page-cache entry.
			boolean onlyShowExternalUser = isOnlyShowExternalUser(this.getView().getFormShowParameter().getCustomParams());
			String[] userTypeArr = userType.split(",");
			for (String type : userTypeArr) {
				if (StringUtils.isBlank(type)) {
					continue;
				}
				if ("1".equals(type)) {
					if (!onlyShowExternalUser) {
						userTypeNodeIds.add(NO_ORG);
					}
				} else {
					String userTypeNodeId = NODE_ID_EXTERNAL_USER_TYPE + type;
					if (focusUserTypeNodeId == null) {
						focusUserTypeNodeId = userTypeNodeId;
					}
					userTypeNodeIds.add(userTypeNodeId);
				}
			}
		}

		TreeView treeView = getTreeListView().getTreeView();
		String focusNodeId = treeView.getTreeState().getFocusNodeId();
		// A focus that is already a candidate is kept. Otherwise noOrg beats the first type node,
		// so "1,3" gives noOrg, or externalUserType3 when only external users are shown. With no
		// root, the focus is returned unchanged.
		if (userTypeNodeIds.contains(focusNodeId)) {
			return focusNodeId;
		}
		TreeNode rootNode = getTreeModel().getRoot();
		if (rootNode == null) {
			return focusNodeId;
		} else {
			if (userTypeNodeIds.contains(NO_ORG)) {
				focusNodeId = NO_ORG;
			} else {
				focusNodeId = focusUserTypeNodeId;
			}
		}
		return focusNodeId;
	}

	/**
	 * 根据用户主键与岗位序号获取部门ID
	 * 
	 * @param userId
	 *            用户ID
	 * @param entryId
	 *            岗位id
	 * @return 默认为0
	 */
	private Object[] getListRowClickOrgId(Object userId, long entryId) {
		// Returns {department id, usertype}. The id is 0 when the user, the matching entry or its
		// department is missing, and a missing user reports usertype "1".
		long orgId = 0;
		QFilter idFilter = new QFilter("id", "=", userId);
		QFilter[] filters = new QFilter[] { idFilter };
		DynamicObject userObj = BusinessDataServiceHelper.loadSingleFromCache("bos_user", "usertype,entryentity.dpt",
				filters);
		if (userObj == null) {
			return new Object[] {orgId, "1"};
		}
		DynamicObjectCollection posEntryColObj = userObj.getDynamicObjectCollection("entryentity");
		if (Utils.isListEmpty(posEntryColObj)) {
			return new Object[] {orgId, userObj.getString("usertype")};
		}
		for (DynamicObject posEntryObj : posEntryColObj) {
			// Entries are matched by their own id against the clicked row's entry key, and the
			// first match ends the loop.
			if (entryId != posEntryObj.getLong("id")) {
				continue;
			}
			DynamicObject orgObj = posEntryObj.getDynamicObject("dpt");
			if (orgObj != null) {
				orgId = orgObj.getLong("id");
			}
			break;
		}
		return new Object[] {orgId, userObj.getString("usertype")};
	}

	/**
	 * 操作前事件
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// Every EntityOperate source gets isFrom_bos_user_Page set to "1" in its option.
		super.beforeDoOperation(args);
		Object source = args.getSource();
		if (source instanceof EntityOperate) {
			EntityOperate opService = (EntityOperate) source;
			OperateOption op = opService.getOption();
			op.setVariableValue("isFrom_bos_user_Page", "1");
		}
		// 无操作类型的操作跳过批量处理
		if (args.getSource() instanceof Donothing) {
			Donothing operation = (Donothing) args.getSource();
			operation.getOption().setVariableValue("bos_skip_op_batch", "true");

			String operateKey = operation.getOperateKey();
			// The sort operation opens the sort form here, before the operation itself continues.
			if ("sort".equals(operateKey)) {
				showUserSortForm();
			}
		}

	}

	/**
	 * 树上方的搜索框
	 * 
	 * @param evt 搜索事件
	 */
	public void search(SearchEnterEvent evt) {
		// Blank search text does nothing.
		if (StringUtils.isBlank(evt.getText())) {
			return;
		}
		
		OrgTreeSearchParam searchParam = new OrgTreeSearchParam(evt.getText(), (ListView) this.getView(), "01");
		searchParam.setClickNode(true);

		// Only a controlled lookup, F7 style 3, sets a range on this fresh param. Otherwise the
		// new param's own range is passed to the search.
		OrgTreeParam param = new OrgTreeParam();
		addOrgByListFilterParameter(param);
		searchParam.setOrgRangeList(param.getOrgRangeList());
		OrgTreeUtils.searchFromLazyOrgTree(searchParam);
	}

	private void showSynProgress(String typeName) {
		// Modal progress form captioned with the sync type name and told to open as a new tab.
		FormShowParameter para = new FormShowParameter();
		para.getOpenStyle().setShowType(ShowType.Modal);
		para.setCaption(typeName);
		para.setFormId("bos_user_syn_third_app");
		para.setCustomParam("isOpenNewTab", Boolean.TRUE);// 自定义参数：是否新Tab页
		this.getView().showForm(para);
	}

	/**
	 * 用户排序页面
	 */
	private void showUserSortForm() {
		// The selected primary keys go to the sort form. Closing it calls back into this plugin
		// with action id bos_user_sort.
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bos_user_sort");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

		// 选中的人员ID
		BillList billList = this.getControl("billlistap");
		formShowParameter.setCustomParam("userIds", billList.getSelectedRows().getPrimaryKeyValues());

		formShowParameter.setCloseCallBack(genClosedCallBack(this, "bos_user_sort"));
		this.getView().showForm(formShowParameter);
	}

	/**
	 * 关闭弹框回调
	 * 
	 * @param plugin 当前插件
	 * @param actionId 动作ID
	 * @return 回调
	 */
	private CloseCallBack genClosedCallBack(IFormPlugin plugin, String actionId) {
		// Binds the close event to the given plugin and action id.
		CloseCallBack callback = new CloseCallBack(plugin, actionId);
		return callback;
	}

}
