// Stand-in for the absent platform: the Yzj user directory service (marks each model's outcome in place).
package kd.bos.yzj.interfaces;

import java.util.List;
import java.util.Map;

import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.user.YzjUserModel;

public interface IYzjUserService {

    YzjConfig getConfig();

    void add(List<YzjUserModel> users);

    void update(List<YzjUserModel> users);

    void delete(List<YzjUserModel> users);

    /** type 0 looks users up by phone and fills openId and status. */
    void getUser(int type, List<YzjUserModel> users);

    /** type 1: maps with keys phone, email, uid, openId. */
    List<Map<String, Object>> getUsers(int type, List<YzjUserModel> users);

    void updateWeights(List<YzjUserModel> users);
}
