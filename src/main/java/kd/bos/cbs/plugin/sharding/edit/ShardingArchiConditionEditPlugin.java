/*
 * Edits one archive time condition for a sharding configuration entry and sends it back to the
 * calling form. On opening, it reads archivefield and a condiDate JSON from the show parameters
 * and restores either a date range (type "1") or a single cut-off date (type "2").
 * toggleDateControls shows only the control for the current type. On OK, the chosen dates are
 * snapped to the first of their month into a ComboDate. The condition is rejected if it is
 * incomplete, ends within the last six months, overlaps another entry passed in entryentity, or is
 * a range whose end is not after its start. Otherwise it returns the ComboDate JSON and its
 * description to the parent and closes.
 */
package kd.bos.cbs.plugin.sharding.edit;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cbs.plugin.sharding.common.constant.Const;
import kd.bos.cbs.plugin.sharding.common.entity.ComboDate;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 分片配置表单条件配置页插件
 */
public class ShardingArchiConditionEditPlugin extends AbstractFormPlugin implements Const, Serializable {

    private static final Log logger = LogFactory.getLog(ShardingArchiConditionEditPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok");
    }


    @Override
    public void beforeBindData(EventObject e) {
        IFormView view = this.getView();
        // Visibility is set both before and after restoring, so the shown control matches whatever
        // condifield ends up holding.
        toggleDateControls();
        String archifield = view.getFormShowParameter().getCustomParam("archivefield");
        String condiDateJsonStr = view.getFormShowParameter().getCustomParam("condiDate");
        this.getModel().setValue("archivefield", archifield);
        ComboDate condiDate = null;
        // Unparseable JSON is only logged, and the dialog then opens with no condition restored.
        if (condiDateJsonStr != null && !StringUtils.isEmpty(condiDateJsonStr)) {
            try {
                condiDate = JSONObject.parseObject(condiDateJsonStr, ComboDate.class);
            } catch (Exception exception) {
                logger.error("ShardingArchiConditionEditPlugin beforeBindDate occured an error: " + exception.getMessage());
            }
        }
        if(condiDate != null) {
            String condiType = condiDate.getComboType();
            Date endDate = condiDate.getEndDate();
            // Type "1" writes start and end into the date range control's own model; type "2"
            // fills only datefield, using the stored end date.
            if ("1".equals(condiType)) {
                this.getModel().setValue("condifield", "1");
                Date startDate = condiDate.getStartDate();
                this.getView().getControl("daterangefield").getModel().setValue("start", startDate);
                this.getView().getControl("daterangefield").getModel().setValue("end", endDate);
            } else if ("2".equals(condiType)) {
                this.getModel().setValue("condifield", "2");
                this.getModel().setValue("datefield", endDate);
            }
        }
        toggleDateControls();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String property = e.getProperty().getName();
        // Switching the condition type re-toggles which date control is visible; the values
        // already entered are kept.
        if ("condifield".equals(property)) {
            toggleDateControls();
        }
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        if (StringUtils.equals(source.getKey(), "btnok")) {
            String condifield = (String) this.getModel().getValue("condifield");
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            String from = ResManager.loadKDString("从", "ShardingConfigEditPlugin_34", "bos-cbs-plugin");
            String to = ResManager.loadKDString("到", "ShardingConfigEditPlugin_35", "bos-cbs-plugin");

            ComboDate comboDate = buildComboDate();
            // buildComboDate returns null when no type is chosen or a required date is empty; both
            // cases show the same prompt.
            if (comboDate == null) {
                this.getView().showMessage(ResManager.loadKDString("请选择年份。", "ShardingConfigEditPlugin_33", "bos-cbs-plugin"));
                return;
            }
            // The check uses the end date after snapping to the month start, so only that month
            // decides whether the condition counts as recent.
            if (isWithinLastSixMonths(comboDate)) {
                String msg = String.format(ResManager.loadKDString("不支持填最近六个月的时间。", "ShardingConfigEditPlugin_55", "bos-cbs-plugin"), maxYear());
                this.getView().showMessage(msg);
                return;
            }

            //校验与其他条目的时间区间是否重叠
            String lessthan = ResManager.loadKDString("早于", "ShardingConfigEditPlugin_52", "bos-cbs-plugin");
            if ("1".equals(condifield) || "2".equals(condifield)) {
                JSONArray entryJsonArr = this.getView().getFormShowParameter().getCustomParam("entryentity");
                if (entryJsonArr != null && !entryJsonArr.isEmpty()) {
                    List<JSONObject> entryEntityJsonObjects = entryJsonArr.toJavaList(JSONObject.class);
                    for (JSONObject jsonObject : entryEntityJsonObjects) {
                        // Entries with no rangejudgecode, a code of 0, or the same code as this
                        // dialog's rangejudgecode parameter are skipped. The last case is the
                        // entry being edited, so it is never compared with itself.
                        if (jsonObject.get("rangejudgecode") == null || jsonObject.get("rangejudgecode").equals(0) || jsonObject.get("rangejudgecode").equals(this.getView().getFormShowParameter().getCustomParam("rangejudgecode"))) {
                            continue;
                        }
                        String archiCondiJson = (String) jsonObject.get("archicondijson");
                        if (StringUtils.isEmpty(archiCondiJson)) {
                            continue;
                        }
                        // ComboDate.overlaps decides the clash. The message then describes the
                        // other entry: "from … to …" for type "1", or "earlier than …" for type
                        // "2".
                        ComboDate otherDate = JSONObject.parseObject(archiCondiJson, ComboDate.class);
                        if (comboDate.overlaps(otherDate)) {
                            String formatComboDesc = "";
                            if ("1".equals(otherDate.getComboType())) {
                                String formattedStartDate = dateFormat.format(otherDate.getStartDate());
                                String formattedEndDate = dateFormat.format(otherDate.getEndDate());
                                formatComboDesc = String.format("%s %s %s %s", from, formattedStartDate, to, formattedEndDate);
                            } else if ("2".equals(otherDate.getComboType())) {
                                String formattedDate = dateFormat.format(otherDate.getEndDate());
                                formatComboDesc = String.format("%s %s", lessthan, formattedDate);
                            }
                            String tip = ResManager.loadKDString("与已存在的时间区间重叠：", "ShardingConfigEditPlugin_37", "bos-cbs-plugin");
                            this.getView().showMessage(tip + formatComboDesc);
                            return;
                        }
                    }
                }
            }

            if ("1".equals(condifield)) {
                // Because both ends were snapped to the 1st of their month, a start and an end in
                // the same month become equal and are rejected. For example, the 3rd and the 25th
                // of one month both become the 1st.
                if (!comboDate.getEndDate().after(comboDate.getStartDate())) {
                    String tip =  ResManager.loadKDString("结束时间要大于开始时间。", "ShardingConfigEditPlugin_38", "bos-cbs-plugin");
                    this.getView().showTipNotification(tip, 2500);
                    return;
                }
            }

            Map<String, Object> map = new HashMap<>(2);
            // The parent receives the condition as a JSONObject under condiDate and its readable
            // text from toDesc under archicondidesc.
            JSONObject json = (JSONObject) JSONObject.toJSON(comboDate);
            map.put("condiDate", json);
            map.put("archicondidesc", comboDate.toDesc());
            this.getView().returnDataToParent(map);
            this.getView().close();
        }
    }

    /**
     * 填充ComboDate属性
     */
    private ComboDate buildComboDate() {
        String condifield = (String) this.getModel().getValue("condifield");
        ComboDate comboDate = null;
        if ("1".equals(condifield)) {
            Date startDate = (Date) this.getView().getControl("daterangefield").getModel().getValue("start");
            Date endDate = (Date) this.getView().getControl("daterangefield").getModel().getValue("end");
            if (startDate == null || endDate == null) {
                return null;
            }
            // 转换为YYYY/MM/01的时间
            LocalDateTime startLocalDateTime = LocalDateTime.ofInstant(startDate.toInstant(), ZoneId.systemDefault());
            LocalDateTime newStartLocalDateTime = LocalDateTime.of(startLocalDateTime.getYear(), startLocalDateTime.getMonth(), 1, 0, 0, 0, 0);
            Date newStartDate = Date.from(newStartLocalDateTime.atZone(ZoneId.systemDefault()).toInstant());
            // 转换为YYYY/MM/01的时间
            LocalDateTime endLocalDateTime = LocalDateTime.ofInstant(endDate.toInstant(), ZoneId.systemDefault());
            LocalDateTime newEndLocalDateTime = LocalDateTime.of(endLocalDateTime.getYear(), endLocalDateTime.getMonth(), 1, 0, 0, 0, 0);
            Date newEndDate = Date.from(newEndLocalDateTime.atZone(ZoneId.systemDefault()).toInstant());

            comboDate = new ComboDate();
            comboDate.setComboType("1");
            comboDate.setStartDate(newStartDate);
            comboDate.setEndDate(newEndDate);
        } else if ("2".equals(condifield)) {
            Date date = (Date) this.getModel().getValue("datefield");
            if (date == null) {
                return null;
            }
            // 转换为YYYY/MM/01的时间
            LocalDateTime localDateTime = LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
            LocalDateTime newLocalDateTime = LocalDateTime.of(localDateTime.getYear(), localDateTime.getMonth(), 1, 0, 0, 0, 0);
            Date newDate = Date.from(newLocalDateTime.atZone(ZoneId.systemDefault()).toInstant());

            // Type "2" sets only the end date, so its start date stays unset.
            comboDate = new ComboDate();
            comboDate.setComboType("2");
            comboDate.setEndDate(newDate);
        }
        return comboDate;
    }

    private void toggleDateControls() {
        IDataModel model = this.getModel();
        String condifield = (String) model.getValue("condifield");
        // Both controls are hidden first, so an empty or unknown type leaves neither visible.
        this.getView().setVisible(false, "daterangefield");
        this.getView().setVisible(false, "datefield");
        if (StringUtils.isNotEmpty(condifield)) {
            condifield = condifield.toLowerCase();
            if ("1".equals(condifield)) {
                this.getView().setVisible(true, "daterangefield");
                this.getView().setVisible(false, "datefield");
            } else if ("2".equals(condifield)) {
                this.getView().setVisible(false, "daterangefield");
                this.getView().setVisible(true, "datefield");
            }
        }
    }

    /**
     * 校验时间范围
     */
    private boolean checkMaxYear(ComboDate comboDate) {
        // Returns true when the end date's calendar year is no later than maxYear.
        int maxYear = maxYear();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(comboDate.getEndDate());
        int year = calendar.get(Calendar.YEAR);
        return year <= maxYear;
    }

    private int maxYear() {
        LocalDate currentDate = LocalDate.now();
        LocalDate julyFirst = LocalDate.of(currentDate.getYear(), 7, 1);
        int maxYear;
        // The cut-off moves on July 1. On any day before it, maxYear is the previous year; from
        // July 1 on, it is the current year.
        if (currentDate.isBefore(julyFirst)) {
            maxYear = LocalDate.now().getYear() - 1;
        } else {
            maxYear = LocalDate.now().getYear();
        }
        return maxYear;
    }

    private boolean isWithinLastSixMonths(ComboDate comboDate) {
        Date currentDate = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentDate);
        // Calendar subtracts six calendar months from now, clamping the day when the target month
        // is shorter.
        calendar.add(Calendar.MONTH, -6);
        Date sixMonthsAgo = calendar.getTime();

        // The result is true when the end date falls strictly after that moment, so an end exactly
        // six months back still passes.
        return comboDate.getEndDate().after(sixMonthsAgo);
    }
}
