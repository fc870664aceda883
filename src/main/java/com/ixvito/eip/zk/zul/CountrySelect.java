/*
 * Loads countries from a REST service when created. Where the English name differs from nat_name,
 * it rewrites nat_name as "English local", for example "Japan" and "日本" become "Japan 日本". Equal
 * names stay unchanged. The list then becomes the select's model.
 */
package com.ixvito.eip.zk.zul;

import com.ixvito.base.bean.MapBean;
import com.ixvito.base.util.ObjectUtils;
import com.ixvito.base.zk.zul.ListModelList;
import com.ixvito.base.zk.zul.Select;
import com.ixvito.eip.util.RESTUtils;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

public class CountrySelect extends Select {
	
	public void onCreate() throws IOException, JSONException {
		
		String jsonStr=RESTUtils.get("/services/ZK_NAT_HRDC/", "{op_nat:''}");
			
		List<MapBean> beans=RESTUtils.jsonToMapBean(jsonStr);
		for(MapBean bean:beans) {
			if(!ObjectUtils.equals(bean.get("nat_name_eng"),bean.get("nat_name"))) {
				bean.put("nat_name", bean.get("nat_name_eng")+" "+bean.get("nat_name"));
			}
			
		}
		ListModelList model = new ListModelList(beans,true);
		this.setModel(model);
	}
}
