/*
 * Handles a change of the selected invoice row. It refreshes the tabs and target, and outside view
 * mode swaps the chain entries between invoices through the page cache. The old invoice's entries
 * are serialized per chain under entrymatchcache_ plus pk plus entry key (or that key is removed
 * when the entry is empty), and the grids are cleared. The new invoice's cached entries are then
 * deserialized and recreated as rows. In view mode it passes control to the VIEW_MODE action and
 * returns.
 */
package kd.fi.ap.business.invoicematch.match;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.fi.ap.business.invoicematch.helper.EnumMatchAction;
import kd.fi.ap.vo.MatchActionParam;
import kd.fi.ap.vo.MatchBillChain;
import kd.fi.arapcommon.util.EmptyUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票分录选行切换触发
 */
public class InvSelectChangeAction extends AbstractMatchAction {

    public InvSelectChangeAction(MatchActionParam matchParam) {
        super(matchParam);
    }

    /**
     * 选中行切换
     */
    @Override
    public void matchEntry() {
        freshMatchTabView();
        setTargetValue();
        // Returning here also skips refreshMatchKeyEnable.
        if (this.matchParam.isViewMode()) {
            EnumMatchAction.VIEW_MODE.action(this.matchParam);
            return;
        }
        // 处理发票分录行变化了触发的关联单据的取消和加载
        SelectRowsEvent evt = (SelectRowsEvent)this.matchParam.getEventParam();
        Integer oldRow = EmptyUtils.isNotEmpty(evt.getOldRows()) ? evt.getOldRows().get(0) : null;
        Integer newRow = EmptyUtils.isNotEmpty(evt.getNewRows()) ? evt.getNewRows().get(0) : null;
        // 旧行发票 pk
        if (oldRow != null) {
            // 暂存匹配结果
            Object oldInvPk = this.matchParam.getModel().getValue("invpk", oldRow);
            for (MatchBillChain.MatchChain chain : this.matchBillChain.getChains()) {
                DynamicObjectCollection entryEntity = this.matchParam.getModel().getEntryEntity(chain.getEntryIdentify());
                String redisKey = "entrymatchcache_".concat(oldInvPk.toString()).concat(chain.getEntryIdentify());
                // An empty entry removes any earlier cache, so switching back does not bring back
                // rows that are gone.
                if (EmptyUtils.isNotEmpty(entryEntity)) {
                    String serialize =
                        DynamicObjectSerializeUtil.serialize(entryEntity.toArray(), entryEntity.getDynamicObjectType());
                    this.matchParam.getView().getPageCache().put(redisKey, serialize);
                } else {
                    this.matchParam.getView().getPageCache().remove(redisKey);
                }
            }
            // 清理之前的匹配数据
            clearEntryData();
        }
        // 新增新行的关联单据
        if (newRow != null) {
            // 取暂存的匹配结果
            Object newInvPk = this.matchParam.getModel().getValue("invpk", newRow);
            for (MatchBillChain.MatchChain chain : this.matchBillChain.getChains()) {
                String redisKey = "entrymatchcache_".concat(newInvPk.toString()).concat(chain.getEntryIdentify());
                String jsonString = this.matchParam.getView().getPageCache().get(redisKey);
                // A chain with no cached string gets no rows.
                if (StringUtils.isNotEmpty(jsonString)) {
                    this.matchParam.getModel().beginInit();
                    DynamicObjectCollection entryCollection = this.matchParam.getModel().getEntryEntity(chain.getEntryIdentify());
                    Object[] entryObjEntity = DynamicObjectSerializeUtil.deserialize(jsonString, entryCollection.getDynamicObjectType());
                    DynamicObject[] entryEntity =
                        Stream.of(entryObjEntity).map(obj -> (DynamicObject)obj).toArray(DynamicObject[]::new);
                    // Deserialized rows are recreated as new entry rows from their field values,
                    // not inserted as objects.
                    TableValueSetter tableValueGetter = getTableValueGetter(entryEntity, chain);
                    this.matchParam.getModel().batchCreateNewEntryRow(chain.getEntryIdentify(), tableValueGetter);
                    this.matchParam.getModel().endInit();
                    // 刷新分录显示
                    this.matchParam.getView().updateView(chain.getEntryIdentify());
                }
            }
        }
        // 刷新关联金额和数量字段的可编辑状态
        refreshMatchKeyEnable();
    }

    /**
     * Turns each row into values in the setter's field order, with DynamicObject values replaced
     * by their primary key. For example, fields [qty, supplier] over a row whose supplier has pk 7
     * give [qty value, 7].
     */
    private TableValueSetter getTableValueGetter(DynamicObject[] array, MatchBillChain.MatchChain chain) {
        TableValueSetter valueSetter = getEntryValueSetter(chain);
        List<String> fields = valueSetter.getFields();
        List<Object[]> rowDatas = new ArrayList<>(64);
        for (DynamicObject row : array) {
            Object[] args = fields.stream().map(field -> {
                Object fieldValue = row.get(field);
                return fieldValue instanceof DynamicObject ? ((DynamicObject)fieldValue).getPkValue() : fieldValue;
            }).toArray();
            rowDatas.add(args);
        }
        for (Object[] args : rowDatas) {
            valueSetter.addRow(args);
        }
        return valueSetter;
    }

    /**
     * The field list comes from the edit columns of the chain's grid control, so only values of
     * fields shown in the grid are passed back.
     */
    protected TableValueSetter getEntryValueSetter(MatchBillChain.MatchChain chain) {
        TableValueSetter vs = new TableValueSetter(new String[] {});
        EntryGrid grid = this.matchParam.getView().getControl(chain.getEntryIdentify());
        // 表格控件上的字段列
        List<String> mainGridFields =
            grid.getFieldEdits().stream().map(Control::getKey).collect(Collectors.toList());
        for (String fieldKey : mainGridFields) {
            vs.addField(fieldKey);
        }
        return vs;
    }



}
