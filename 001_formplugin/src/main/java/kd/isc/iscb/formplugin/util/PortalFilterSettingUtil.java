/*
 * Hides a list's common and scheme filter fields when the list was opened with a preset filter on
 * state. It does this while the filter container is being set up, by reading the filters carried
 * in the list's show parameters.
 */
package kd.isc.iscb.formplugin.util;

import java.util.List;

import kd.bos.filter.FilterContainer;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public class PortalFilterSettingUtil {

    public static void hiddenFilter(FilterContainerInitArgs args) {
        FilterContainerInitEvent filterContainerInitEvent = args.getFilterContainerInitEvent();
        FilterContainer filterContainer = (FilterContainer)filterContainerInitEvent.getSource();
        // A null source leaves the columns untouched. The view is cast to ListView, so the
        // container must belong to a list.
        if (filterContainer != null) {
            ListView view = (ListView)filterContainer.getView();
            ListShowParameter formShowParameter = (ListShowParameter)view.getFormShowParameter();
            if (formShowParameter != null) {
                ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
                List<QFilter> qFilters = listFilterParameter.getQFilters();
                for (QFilter qFilter : qFilters) {
                    //列表已按状态预过滤时，清空常用和方案过滤字段
                    if ("state".equals(qFilter.getProperty())&&("=".equals(qFilter.getCP())||"in".equals(qFilter.getCP()))&&qFilter.getNests(true).size() == 2) {
                        // Both lists are cleared together, so neither the common nor the scheme
                        // filter offers fields. A repeated match only clears lists that are
                        // already empty.
                        filterContainerInitEvent.getCommonFilterColumns().clear();
                        filterContainerInitEvent.getSchemeFilterColumns().clear();
                    }
                }
            }
        }

    }

}
