/*
 * Builds one display string for a mixed set of contact ids. Each id is resolved through the user,
 * group, organization or account model lookup, and the names found are joined.
 */
package com.quaviro.sled.db;

import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.util.ArrayUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 联系人展示辅助类
 */
public class ContactModelHelper {
	
	/**
	 * Names are gathered in the order users, groups, organizations, accounts; null lists and
	 * unknown ids are skipped. For example, users [u1, u2] with u2 unknown and groups [g1] give
	 * name(u1),name(g1). If no name is found, noneTitle is returned.
	 */
	public static String displayText(String noneTitle, List<String> userIds, List<String> groupIds, List<String> orgIds, List<String> accountIds){
		ArrayList<String> names = new ArrayList<String>();
		if(userIds != null){
			for(String userId : userIds){
				DUserModel model = DUserModel.getUserById(userId);
				if(model != null){
					names.add(model.getName());
				}
			}
		}
		if(groupIds != null){
			for(String groupId : groupIds){
				DGroupModel model = DGroupModel.getById(groupId);
				if(model != null){
					names.add(model.getName());
				}
			}
		}
		if(orgIds != null){
			for(String orgId : orgIds){
				DOrganizationModel model = DOrganizationModel.getById(orgId);
				if(model != null){
					names.add(model.getName());
				}
			}
		}
		if(accountIds != null){
			for(String accountId : accountIds){
				DAccountModel model = DAccountModel.getById(accountId);
				if(model != null){
					names.add(model.getName());
				}
			}
		}
		return names.size() > 0 ? ArrayUtil.join(names, ",") : noneTitle;
	}
}
