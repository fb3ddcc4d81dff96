/*
 * Backs a form that reviews near-duplicate question records of one knowledge entity, whose number
 * and chosen record IDs arrive as the custom params entitynumber and selectedids. On creation the
 * chosen records become cards in selectedrowentry. Clicking a card runs a vector search on its
 * question and fills similarentry with hits at or above a threshold read from the
 * aikm_similar_setting record for that entity. Any operation first unaudits the similar rows the
 * user selected and drops the cards of records that were unaudited. The search box filters the
 * cards by question, and the settings link opens that setting record in a modal.
 */
package kd.ai.km.management.similar;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.entryfilter.EntryFilterItemInfo;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.gptas.api.KMConfigService;
import kd.bos.gptas.api.VectorService;
import kd.bos.gptas.api.km.split.SplitConfig;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 相似问答插件
 */
public class SimilarQaFormPlugin extends AbstractFormPlugin implements RowClickEventListener, SearchEnterListener {
    /**
     * Resource project passed to ResManager.loadKDString with each message key.
     */
    private static final String SYSTEM = "ai-km";

    @Override
    public void registerListener(EventObject e) {
        // Both the settings icon and its label open the same setting form, as handled in click.
        this.addClickListeners("settingap", "settinglabel");
        CardEntry cardEntry = this.getControl("selectedrowentry");
        cardEntry.addRowClickListener(this);
        // Pressing enter in the search box calls search, which filters the cards.
        Search search = (Search) this.getView().getControl("searchap");
        search.addEnterListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // selectedids must be present whenever entitynumber is, since it is turned into an array
        // without a null check.
        List<Object> selectedIds = (List<Object>) this.getView().getFormShowParameter().getCustomParams().get("selectedids");
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParams().get("entitynumber");
        // Without an entity number the card list stays empty, since the records' entity type
        // cannot be looked up.
        if(entityNumber == null){
            return;
        }
        this.fillCardEntry(selectedIds.toArray(), entityNumber);
    }

    @Override
    public void afterBindData(EventObject e) {
        CardEntry cardEntry = this.getControl("selectedrowentry");
        cardEntry.selectCard(0);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "settinglabel":
            case "settingap":
                String entityNumber = (String) this.getView().getFormShowParameter().getCustomParams().get("entitynumber");
                if (entityNumber == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("未获取到当前实体编码。", "SimilarQaFormPlugin_0", SYSTEM));
                    return;
                }

                // When several settings match the entity, the first one the map yields is opened.
                Map<Object, DynamicObject> result = BusinessDataReader.loadFromCache("aikm_similar_setting", new QFilter[]{
                                    new QFilter("associatekm","=",entityNumber)
                            }
                );
                BaseShowParameter formShowParameter = new BaseShowParameter();
                // With a match the form opens that setting for editing; without one it opens a new
                // record, and the passed entitynumber lets SimilarSettingFormPlugin fill
                // associatekm.
                if(!result.isEmpty()){
                    formShowParameter.setPkId(result.values().stream().findFirst().get().get("id"));
                }
                formShowParameter.setCustomParam("entitynumber", entityNumber);
                formShowParameter.setFormId("aikm_similar_setting");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(formShowParameter);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The entity number names the entity to unaudit, so without it the operation is cancelled.
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParams().get("entitynumber");
        if (entityNumber == null) {
            args.setCancel(true);
            return;
        }
        // Before any operation, the selected similar rows are unaudited on the entity, and the
        // cards of those the unaudit was done on are removed from the card list.
        AbstractGrid.GridState state = ((EntryGrid) this.getControl("similarentry")).getEntryState();
        int[] selectedRows = state.getSelectedRows();
        DynamicObjectCollection entry = this.getModel().getEntryEntity("similarentry");
        List<Long> unauditIds = new ArrayList<>(10);
        // Selected row indexes point into the similarentry model rows, whose id holds the
        // knowledge record ID set in fillSimilarEntry.
        for (int index : selectedRows) {
            DynamicObject similarRow = entry.get(index);
            unauditIds.add(similarRow.getLong("id"));
        }
        OperationResult result = OperationServiceHelper.executeOperate("unaudit", entityNumber, unauditIds.toArray(), OperateOption.create());
        // Only the first error or validation message is shown; the card removal below still runs
        // for whatever IDs succeeded.
        if (!result.isSuccess() && !result.getAllErrorOrValidateInfo().isEmpty()) {
            this.getView().showErrorNotification(result.getAllErrorOrValidateInfo().get(0).getMessage());
        }

        //移除行
        List<Integer> deleteCardRowIndex = new ArrayList<>(10);
        DynamicObjectCollection cards = this.getModel().getEntryEntity("selectedrowentry");
        for (DynamicObject card : cards) {
            Long qaId = card.getLong("qaid");
            if (result.getSuccessPkIds().contains(qaId)) {
                // seq is 1-based, so seq 3 becomes row index 2 for deleteEntryRows.
                deleteCardRowIndex.add(card.getInt("seq") - 1);
            }
        }
        int[] deleteCardRowArray = deleteCardRowIndex.stream().mapToInt(Integer::intValue).toArray();
        this.getModel().deleteEntryRows("selectedrowentry", deleteCardRowArray);
    }

    @Override
    public void search(SearchEnterEvent evt) {
        String searchContent = evt.getText();
        EntryQueryParam entryQueryParam = new EntryQueryParam();
        List<EntryFilterItemInfo> filterItems = new ArrayList<>(1);
        // Blank text applies an empty filter list, which shows every card again; otherwise only
        // cards whose question is LIKE the text remain.
        if (StringUtils.isBlank(searchContent)) {
            entryQueryParam.setFilterItems(filterItems);
            this.getModel().filterEntry("selectedrowentry", entryQueryParam);
            this.getView().updateView("selectedrowentry");
            return;
        }
        filterItems.add(new EntryFilterItemInfo("question", searchContent, CompareTypeEnum.LIKE.getId()));
        entryQueryParam.setFilterItems(filterItems);
        this.getModel().filterEntry("selectedrowentry", entryQueryParam);
        this.getView().updateView("selectedrowentry");
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entry = (EntryGrid) evt.getSource();
        String entryKey = entry.getEntryKey();
        int row = evt.getRow();
        // Only card clicks start a search; the card's qaid is passed so the record's own chunks
        // can be left out of its similar list.
        if ("selectedrowentry".equals(entryKey)) {
            String question = (String) this.getModel().getValue("question", row);
            Object  qaId= this.getModel().getValue("qaid",row);
            this.fillSimilarEntry(question,qaId);
        }
    }

    private void fillCardEntry(Object[] selectedIds, String entityNumber) {
        // One card row is created per returned record and filled in the map's iteration order with
        // the record ID and its question.
        Map<Object, DynamicObject> result = BusinessDataReader.loadFromCache(selectedIds, EntityMetadataCache.getDataEntityType(entityNumber));
        this.getModel().batchCreateNewEntryRow("selectedrowentry", result.size());
        int row = 0;
        for (DynamicObject dynamicObject : result.values()) {
            this.getModel().setValue("qaid", dynamicObject.get("id"), row);
            this.getModel().setValue("question", dynamicObject.get("question_tag"), row);
            row++;
        }
    }

    private void fillSimilarEntry(String question,Object qaId){
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParams().get("entitynumber");
        if(entityNumber==null){return;}
        // Only the deleteitem field of the entity's setting is loaded; it holds the similarity
        // threshold as text.
        Map<Object,DynamicObject> similarSetting = BusinessDataReader.loadFromCache("aikm_similar_setting","deleteitem",new QFilter[]{
                new QFilter("associatekm","=",entityNumber)
        });
        float similarScore;
        // A non-numeric deleteitem throws NumberFormatException; a blank one or a missing setting
        // falls back to 0.8.
        if(!similarSetting.isEmpty()){
            Object deleteItemObj = similarSetting.values().stream().findFirst().get().get("deleteitem");
            if (StringUtils.isNotBlank(deleteItemObj)){
                similarScore = Float.parseFloat((String)deleteItemObj);
            }else{
                similarScore = 0.8f;
            }
        }else{
            similarScore = 0.8f;
        }
        // The query is embedded with the model named in the entity's split config.
        SplitConfig splitConfig = KMConfigService.create().getSplitConfig(entityNumber);
        VectorService vectorService = VectorService.create(splitConfig.getEmbeddingModel());
        List<String> entityIds = new ArrayList<>();
        entityIds.add(entityNumber);
        // Searches only this entity's vectors and takes at most 100 hits before any threshold
        // filtering, so fewer than 100 can remain.
        List<VectorResult> result = vectorService.search(entityIds,question,100);
        // Old rows are cleared before the empty check, so a click that finds nothing leaves the
        // similar list empty rather than showing the previous card's results.
        this.getModel().deleteEntryData("similarentry");
        result = result.stream().filter(vectorResult->{
            String similarityType = vectorResult.getSimilarityType();
            // L2 is a distance, so it is flipped to a similarity score: 0.15 becomes 0.85, which
            // passes the 0.8 default. Any other similarity type scores 0, as in the loop below.
            if ("L2".equals(similarityType)) {
                return 1.0f - vectorResult.getScore() >= similarScore;
            }else if("COSINE".equals(similarityType)){
                return vectorResult.getScore() >= similarScore;
            }
            return 0.0f >= similarScore;
        }).collect(Collectors.toList());
        // Drops chunks of the clicked record itself, matched by comparing each chunk's knowledge
        // ID with the card's qaid.
        result = result.stream().filter(vectorResult->{
            Long knowledgeId = vectorResult.getChunk().getKnowledgeId();
            return !knowledgeId.equals(qaId);
        }).collect(Collectors.toList());
        if(result.isEmpty()){
            this.getView().showTipNotification(ResManager.loadKDString("没有相似的数据。", "SimilarQaFormPlugin_1", SYSTEM), 800);
            return;
        }
        // One row per kept hit is created up front; several chunks of the same record each get
        // their own row with the same id.
        this.getModel().batchCreateNewEntryRow("similarentry",result.size());
        int row = 0;
        // Formats 0.8534f as "85.34%" for display, while actualscore keeps the raw float.
        DecimalFormat df = new DecimalFormat("0.00%");
        for (VectorResult vectorResult : result) {
            Long knowledgeId = vectorResult.getChunk().getKnowledgeId();
            // These checks repeat both filters above, so each remaining result fills the next
            // pre-created row.
            if(knowledgeId.equals(qaId)){
                continue;
            }
            String similarityType = vectorResult.getSimilarityType();
            float actualScore;
            if ("L2".equals(similarityType)) {
                actualScore = 1.0f - vectorResult.getScore();
            }else if("COSINE".equals(similarityType)){
                actualScore = vectorResult.getScore();
            }else{
                // Unknown similarity types score 0 here, as in the earlier filter, which keeps them
                // only when the threshold is 0 or below.
                actualScore = 0.0f;
            }
            if(actualScore < similarScore){
                continue;
            }
            this.getModel().setValue("id",knowledgeId,row);
            this.getModel().setValue("similarityscore",df.format(actualScore),row);
            this.getModel().setValue("actualscore",actualScore,row);
            this.getModel().setValue("similar_question",vectorResult.getChunk().getContent(),row);
            row++;
        }
        this.getView().updateView("similarentry");
    }
}
