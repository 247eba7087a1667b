/*
 * Shows paged new-feature cards fetched from a remote resource service, four per page.
 * showFeatureCard rebuilds the card entry from queryFeature, which also stores the raw response
 * under "page_data" and sets the total-page label. Each card's patch links are kept as JSON under
 * "url_cache" in the page cache so that hyperlink clicks can find them. The paging buttons only
 * change the "page_no" field; propertyChanged clamps that value and reloads, so every page load
 * after the first goes through that field change.
 */
package kd.isc.iscb.formplugin.dc.home.newpage;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.url.UrlService;
import kd.isc.iscb.platform.core.solution.PublicResourceUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;

public class CardFeatureFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		showFeatureCard(1);
		
		String url = UrlService.getDomainContextUrl().replace("localhost", NetUtil.getLocalAddress())
				+ "/kingdee/isc/iscb_static/home/feature-icon.png";
		Image logo = getControl("logo");
		logo.setUrl(url);
	}

	private void showFeatureCard(int pageNo) {
		// Existing rows are cleared, so each page replaces the shown cards instead of adding to
		// them.
		DynamicObjectCollection entryentity = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
		entryentity.clear();
		List<Map<String, Object>> featureList = queryFeature(pageNo);
		
		// Maps each build id to a map from patch field name (patch0, patch1, ...) to that patch's
		// URL.
		Map<String, Map<String, String>> cache = new HashMap<>(featureList.size());
		for(Iterator<Map<String, Object>> it = featureList.iterator(); it.hasNext();) {
			Map<String, Object> feature = it.next();
			DynamicObject card = entryentity.addNew();
			card.set("build_title", feature.get("build_title"));
			card.set("buildid", feature.get("id"));
			List<Map<String, Object>> patchentry = (List<Map<String, Object>>)feature.get("patchentry");
			// Every row in the response is expected to carry a patchentry list.
			Map<String, String> subCache = new HashMap<>(patchentry.size());
			for(int i=0; i<patchentry.size(); i++) {
				String desc = D.s(patchentry.get(i).get("desc"));
				// Field names are built from the index, e.g. the third patch goes to "patch2", so
				// the card layout needs a field with that name.
				card.set(CardBodyField.PATCH_DESC + i, desc);
				subCache.put(CardBodyField.PATCH_DESC + i, D.s(patchentry.get(i).get("url")));
				// The size check runs after the put, so one card keeps at most 21 patches (patch0
				// to patch20) before the loop stops.
				if(subCache.size() > 20) {
					break;
				}
			}
			cache.put(D.s(feature.get("id")), subCache);
		}
		getView().updateView("entryentity");
		// Written after the view update. hyperLinkClick reads this JSON back, so it has to
		// describe the rows just shown.
		getView().getPageCache().put("url_cache", Json.toString(cache));
	}
	
	private List<Map<String, Object>> queryFeature(int pageNo) {
		int pageSize = 4;
		Map<String, Object> param = new HashMap<>();
		param.put("pageNo", pageNo);
		param.put("pageSize", pageSize);
		
		// pageNo and pageSize are sent as parameters of a GET request to the resource service.
		Map<String, Object> data = PublicResourceUtil.queryDataByGet(
				"kapi/v2/kdec/kdec_eip_resource/kdec_isc_new_feature/query_isc_new_feature", param);
		// The whole response, including totalCount, pageSize and lastPage, is cached for the
		// paging handlers.
		getView().getPageCache().put("page_data", Json.toString(data));
		
		Label label = getControl("total_count");
		label.setText(D.s(getTotalPage(D.i(data.get("totalCount")), pageSize)));
		return (List<Map<String, Object>>)data.get("rows");
	}
	
	private int getTotalPage(int totalCount, int pageSize) {
		// Ceiling division: 9 items at 4 per page give 9/4 = 2 with remainder 1, so 3 pages. 8
		// items give exactly 2 pages, and 0 items give 0 pages.
		return totalCount % pageSize == 0 ? totalCount/pageSize : totalCount/pageSize + 1;
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// One hyperlink listener on the card entry handles both the "view all" link and the patch
		// links.
		CardEntry entryGrid = (CardEntry) this.getControl("entryentity");
		entryGrid.addHyperClickListener(this);
		this.addClickListeners(new String[] {"pre_page", "next_page"});
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		String fieldName = evt.getFieldName();
		// Any other hyperlink field name is used as a key into the cached URL map.
		if("view_all".equals(fieldName)) {
			getView().openUrl("https://developer.vendor.example/article/146134");
		}else {
			// The row index picks the card, the card's buildid picks its URL map, and the clicked
			// field name picks the URL.
			int rowIndex = evt.getRowIndex();
			Map<String, Map<String, String>> cache = (Map<String, Map<String, String>>) Json.toObject(getView().getPageCache().get("url_cache"));
			DynamicObjectCollection entryentity = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
			DynamicObject card = entryentity.get(rowIndex);
			Map<String, String> subCache = cache.get(card.getString("buildid"));
			String url = subCache.get(fieldName);
			getView().openUrl(url);
		}
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		final Control c = (Control)evt.getSource();
		if("pre_page".equals(c.getKey())) {
			int currPage = D.i(this.getModel().getValue("page_no"));
			// The page never goes below 1; on page 1 the same value is set again.
			if(currPage > 1) {
				currPage --;
			}
			this.getModel().setValue("page_no", currPage);
		}else if("next_page".equals(c.getKey())) {
			Map<String, Object> data = (Map)Json.toObject(getView().getPageCache().get("page_data"));
			int currPage = D.i(this.getModel().getValue("page_no"));
			// The page moves forward only when the test on the cached response's lastPage value
			// fails; otherwise the current value is set again.
			if(!D.x(data.get("lastPage"))) {
				currPage ++;
			}
			this.getModel().setValue("page_no", currPage);
		}
	}

	public void propertyChanged(final PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Setting page_no inside this handler triggers it again with the clamped value, and that
		// second pass loads the page.
		if("page_no".equals(e.getProperty().getName())) {
			int newPage = D.i(e.getChangeSet()[0].getNewValue());
			// Zero or negative pages are reset to 1, e.g. -2 becomes 1, and page 1 then loads.
			if(newPage <= 0) {
				this.getModel().setValue("page_no", 1);
			}else {
				Map<String, Object> data = (Map)Json.toObject(getView().getPageCache().get("page_data"));
				// The page total comes from totalCount and pageSize in the cached response, i.e.
				// from the previous load.
				int totalPage = getTotalPage(D.i(data.get("totalCount")), D.i(data.get("pageSize")));
				// A page past the end is clamped to the last page. When the total is 0, no
				// clamping happens and the requested page loads as it is.
				if(newPage > totalPage && totalPage > 0) {
					this.getModel().setValue("page_no", totalPage);
				}else {
					showFeatureCard(newPage);
				}
			}
		}
	}
	
	private static class CardBodyField {
		/**
		 * Prefix of the card's patch description fields; the patch index is appended to it.
		 */
		private static final String PATCH_DESC = "patch";
	}
}
