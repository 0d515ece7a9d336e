// Stand-in for the absent platform: the parameter of an org tree search.
package kd.bos.org.model;

import java.util.List;

import kd.bos.mvc.list.ListView;

public class OrgTreeSearchParam {
    private final String text;
    private final ListView view;
    private boolean searchById;
    private boolean clickNode;
    private List<Long> orgRangeList;

    public OrgTreeSearchParam(String text, ListView view, String viewNumber) {
        this.text = text;
        this.view = view;
    }

    public String getText() {
        return text;
    }

    public ListView getView() {
        return view;
    }

    public boolean isSearchById() {
        return searchById;
    }

    public void setSearchById(boolean searchById) {
        this.searchById = searchById;
    }

    public boolean isClickNode() {
        return clickNode;
    }

    public void setClickNode(boolean clickNode) {
        this.clickNode = clickNode;
    }

    public List<Long> getOrgRangeList() {
        return orgRangeList;
    }

    public void setOrgRangeList(List<Long> orgRangeList) {
        this.orgRangeList = orgRangeList;
    }
}
