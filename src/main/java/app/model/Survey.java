/*
 * Extends BaseKast with survey data, forwarding the shared message and approval values to the
 * superclass and keeping its own title, version, question count and field XML. The field maps
 * start empty. loadFields later fills them by scanning the XML for named fields, and each instance
 * gets a random accent colour from the mdcolor_500 array.
 */
package app.model;

import android.content.res.TypedArray;
import android.graphics.Color;

import java.util.HashMap;

import com.telvotec.nationale.core.basecore.BaseApp;

public class Survey extends BaseKast{
    public int accentColor = 0;

    public int surveyId;
    public int version;
    public String title;
    public String description;
    public int questionCount;
    public String fieldsXml;
    public HashMap<String,String> fieldNames;
    public HashMap<String,String> fieldValues;
    public HashMap<String,String> fieldOptions;
    /**
     * fNames, fValues and fOptions are accepted but not read here, so callers must call loadFields
     * to fill the maps.
     */
    public Survey(
            String createInfo,
            long id,
            long createdBy,
            int surveyId,
            int version,
            String title,
            String description,
            int questionCount,
            String fieldsXml,
            String[] fNames,
            String[] fValues,
            String[] fOptions,
            int msgType,
            int msgContentType,
            int chatType,
            int threadUnreadCount,
            long msgDeliveryDate,
            String location,
            int isMyMsg,
            int isChatRead,
            String fromName,
            int userStatus,
            long formId,
            int formVersion,
            int canWrite,
            int approvalStatus,
            int kastChatType,
            long serverFromId,
            String kastedBy,
            int canDelete,
            String createdByName,
            int paymentType,
            int hasSummary,
            String summary,
            String summaryUrl,
            String orignKast,
            int deliveryStatus){
        // The superclass argument order differs from this constructor's parameters; surveyId is
        // passed again after paymentType and a constant false after hasSummary, so both lists must
        // change together.
        super(
                createdBy,
                createdByName,
                msgType,
                msgContentType,
                chatType,
                threadUnreadCount,
                msgDeliveryDate,
                id,
                location,
                isMyMsg,
                isChatRead,
                fromName,
                userStatus,
                formId,
                formVersion,
                canWrite,
                approvalStatus,
                kastChatType,
                createInfo,
                serverFromId,
                kastedBy,
                canDelete,
                paymentType,
                surveyId,
                hasSummary,
                false,
                summary,
                summaryUrl,
                orignKast,
                deliveryStatus
        );
        this.surveyId = surveyId;
        this.version = version;
        this.title = title;
        this.description = description;
        this.questionCount = questionCount;
        this.fieldsXml  = fieldsXml;
        // All three names refer to one shared empty map until loadFields replaces them with
        // separate maps.
        fieldNames = fieldValues = fieldOptions = new HashMap<>();

        this.accentColor = pickRandomColor();
    }

    /**
     * Each array is treated as a list of field names looked up in the same XML, so every map holds
     * v-tag values keyed by the names its own array lists.
     */
    public void loadFields(String[] fNames, String[] fValues, String[] fOptions){
        this.fieldNames = parseFields(fieldsXml,fNames);
        this.fieldValues = parseFields(fieldsXml,fValues);
        this.fieldOptions = parseFields(fieldsXml,fOptions);
    }

    /**
     * Splits the XML into fi blocks. For each block it takes the first non-empty required name
     * whose fn tag the block contains and stores the text between "<fv><v>" and the first "</v>".
     * For "<fn>age</fn><fv><v>30</v></fv>", start is 12+7=19 and end is 21, giving "30". A later
     * block with the same name overwrites the earlier value, and a null xml or null required array
     * gives an empty map.
     */
    private  HashMap<String,String> parseFields(String xml,String[] required) {
        HashMap<String, String> listFields = new HashMap<>();

        if(xml==null){
            return listFields;
        }

        // Removing the closing tags first leaves each split piece holding one field's content; the
        // piece before the first fi tag is scanned as well.
        xml = xml.replaceAll("</fi>", "");
        String[] parts = xml.split("<fi>");
        for (String part : parts){
            if(required == null){
                return listFields;
            }
            for (String req : required){
                if(!req.isEmpty()){
                    if(part.contains("<fn>"+req+"</fn>")){
                        // 7 is the length of "<fv><v>", so a missing marker gives 6 and fails the
                        // check below.
                        int start = part.indexOf("<fv><v>")+7;
                        int end = part.indexOf("</v>");
                        // A block with no value, such as an unanswered field, fills no key.
                        if(start >= 7 && end >= start){
                            listFields.put(req,part.substring(start,end));
                        }
                        // Stops at the first matching name, so a block fills at most one key.
                        break;
                    }

                }

            }
        }
        return listFields;
    }
    /**
     * Same lookup as in GroupMember: a random entry of mdcolor_500, or black when the array is
     * missing.
     */
    private int pickRandomColor(){
        int id = BaseApp.context.getResources().getIdentifier("mdcolor_" + "500", "array",
                BaseApp.context.getPackageName());
        int color = Color.BLACK;
        if (id != 0) {
            TypedArray array = BaseApp.context.getResources().obtainTypedArray(id);
            int index = (int) ((Math.random() * array.length()));
            color = array.getColor(index, Color.BLACK);
            array.recycle();
        }
        return color;
    }
}
