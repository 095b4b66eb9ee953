/*
 * Holds every server address the app calls as a public static string, built by setBaseUrl from one
 * base: the base plus "/api", then a group path such as "/user/" or "/report/", then a lowercase
 * endpoint name. The static block runs setBaseUrl once when the class loads, so each field is set
 * before other code can read it. Later calls overwrite all of them in place. infoPageBase is the
 * one address built straight from the base, without "/api". Code that reads a field directly sees
 * its current value at each read.
 */
package com.dalrolor.common.constants;

/**
 * Server addresses. The base URL is a setting: the system property "dalrolor.api.base" read when
 * this class loads, or {@link #setBaseUrl(String)}, which rebuilds every address from the new base.
 */
public class ApiUrls {
    /**
     * Public so a launcher or test can set the property under the same key. It is read only once,
     * in the static block, so it must be set before this class first loads; later changes have to
     * go through setBaseUrl instead.
     */
    public static final String BASE_URL_PROPERTY = "dalrolor.api.base";
    /**
     * Used only when the property is not set at all; System.getProperty hands back any set value
     * as it is.
     */
    private static final String DEFAULT_BASE_URL = "http://localhost:8080";

    /**
     * The base as last passed to setBaseUrl, without "/api". CommonConstants.baseUrl is a static
     * final copy taken when that class loads, so it keeps whatever value this field had at that
     * moment.
     */
    public static String baseUrl;
    public static String API_BASE_URL;

    // user and session
    public static String register;
    public static String getRegisterCode;
    public static String login;
    public static String getLoginStatus;
    public static String logout;
    public static String getUserInfo;
    public static String updateUser;
    /**
     * Holds the user group's updatepassword endpoint, while updateUser holds updateuser.
     */
    public static String updateUserInfo;
    public static String getUpdateMobileCode;
    public static String updateUserMobile;
    public static String getFindPwdCode;
    public static String validateMobileInfo;
    public static String checkRealName;
    public static String resetPassword;
    public static String loginByThirdParty;
    public static String getBindThirdPartyICode;
    public static String bindThirdPartyCheckMobile;
    public static String bindThirdParty;
    public static String getVersionInfo;
    public static String getNotice;
    public static String submitFeedback;

    // reference data
    public static String getAreasByAreaName;
    public static String getAreaList;
    public static String getSubAreaList;
    public static String getAllDepartment;
    public static String getBloodType;
    public static String getRelationship;
    public static String getReportTypeList;
    public static String getAllCustomerHospital;
    public static String getAllConfigInfo;

    // home screen and articles
    public static String getHomePublicity;
    public static String getAdvList;
    public static String getInfoTypes;
    public static String getInfoList;
    public static String getInfoListByType;
    public static String getMyCollectList;
    public static String infoPageBase;

    // messages
    public static String getMessageCategory;
    public static String getMessages;
    public static String getMessageList;
    public static String getNewMessage;
    public static String readMessage;
    public static String updateMessageRead;

    // family members and their cards
    public static String getAllRelativeInfo;
    public static String insertRelativeInfo;
    public static String getUnverifiedRelatives;
    public static String verifyRealName;
    public static String updateRealName;
    public static String updateIdCard;
    public static String updateMobileNumber;
    public static String updateBirthday;
    public static String updateGender;
    public static String updateHeight;
    public static String updateWeight;
    public static String updateBloodType;
    public static String updateRelationship;
    public static String updateInsuranceCard;
    public static String insertMedicalCard;
    public static String updateMedicalCard;
    public static String deleteMedicalCard;
    public static String saveCard;
    public static String deleteCard;
    public static String uploadRelativeHeadshot;
    public static String getRelativeMobileCode;

    // registration (appointments)
    public static String getRegHospitalByAreaId;
    public static String getLatestRegHospital;
    public static String getRegDepartmentList;
    public static String getLatestRegDepartment;
    public static String getRegDoctorListByDeptId;
    public static String getRegDoctorListByDate;
    public static String getLatestRegDoctor;
    public static String getRegDoctorInfo;
    public static String getRegScheduleList;
    public static String collectionReg;
    public static String getComments;
    public static String addComment;
    public static String confirmReserve;
    public static String cancelReserve;
    public static String getMyRegister;
    public static String getMyRegisterList;
    public static String getRegisterRecords;
    public static String getQuickRegisterList;
    public static String getMyAttentionList;

    // medical records and reports
    public static String findReport;
    public static String getAllReport;
    public static String submitMedicalRecord;
    public static String reportRemind;
    public static String getReportByBarcode;
    public static String getReportByMedicalCard;
    public static String getReportByMobile;
    public static String checkupByMobile;
    public static String getCheckupMobileCode;
    public static String getMedicalRecordUpdateList;
    public static String getReportByQrCode;
    public static String findReportByMessage;
    public static String downloadAttachment;
    public static String reportUrl;
    public static String updateMedicalRecord;
    public static String analyzeReport;
    public static String getPrintCode;
    public static String getHealthArchive;
    public static String getExceptionIndexList;
    public static String getIndicatorDetail;
    public static String getExceptionReportList;
    public static String getReportDetail;
    public static String UPLOAD_URL;

    // recommendations
    public static String getStartYearMonth;
    public static String getMyRecommended;
    public static String getRankingList;
    public static String getRecommendList;

    static {
        setBaseUrl(System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL));
    }

    /**
     * Points every address at the server at base, e.g. "http://127.0.0.1:41234" (no trailing
     * slash). Classes that copied an address into their own constants keep the old one.
     */
    public static void setBaseUrl(String base) {
        // These two come first: API_BASE_URL needs base, and each group prefix below reads
        // API_BASE_URL.
        baseUrl = base;
        API_BASE_URL = base + "/api";
        String user = API_BASE_URL + "/user/";
        String data = API_BASE_URL + "/data/";
        String info = API_BASE_URL + "/info/";
        String message = API_BASE_URL + "/message/";
        String relative = API_BASE_URL + "/relative/";
        String reg = API_BASE_URL + "/registration/";
        String report = API_BASE_URL + "/report/";
        String recommend = API_BASE_URL + "/recommend/";

        // The endpoint lines only read the local prefixes, so their order among themselves does
        // not matter; a new address needs both a field declared above and a line here, or it stays
        // null.
        register = user + "register";
        getRegisterCode = user + "getregistercode";
        login = user + "login";
        getLoginStatus = user + "getloginstatus";
        logout = user + "logout";
        getUserInfo = user + "getuserinfo";
        updateUser = user + "updateuser";
        updateUserInfo = user + "updatepassword";
        getUpdateMobileCode = user + "getupdatemobilecode";
        updateUserMobile = user + "updatemobile";
        getFindPwdCode = user + "getfindpwdcode";
        validateMobileInfo = user + "validatemobilecode";
        checkRealName = user + "checkrealname";
        resetPassword = user + "resetpassword";
        loginByThirdParty = user + "loginbythirdparty";
        // getBindThirdPartyICode holds the user group's getbindcode endpoint.
        getBindThirdPartyICode = user + "getbindcode";
        bindThirdPartyCheckMobile = user + "bindcheckmobile";
        bindThirdParty = user + "bindthirdparty";
        getVersionInfo = user + "getversioninfo";
        getNotice = user + "getnotice";
        submitFeedback = user + "feedback";

        // Reference-data addresses share the "/data/" prefix; e.g. getAreaList ends in
        // "/api/data/getareas".
        getAreasByAreaName = data + "getareabyname";
        getAreaList = data + "getareas";
        getSubAreaList = data + "getsubareas";
        getAllDepartment = data + "getalldepartment";
        getBloodType = data + "getbloodtype";
        getRelationship = data + "getrelationship";
        getReportTypeList = data + "getreporttypelist";
        getAllCustomerHospital = data + "getallcustomerhospital";
        getAllConfigInfo = data + "getallconfiginfo";

        getHomePublicity = info + "gethomepublicity";
        getAdvList = info + "getadvlist";
        getInfoTypes = info + "getinfotypes";
        getInfoList = info + "getinfolist";
        getInfoListByType = info + "getinfolistbytype";
        getMyCollectList = info + "getmycollectlist";
        // article pages: an InfoMessage's bsFileName is a file under this address
        infoPageBase = base + "/static/info/";

        // getMessages and getMessageList end in different names (getmessages and getmessagelist),
        // so they are two distinct addresses.
        getMessageCategory = message + "getcategories";
        getMessages = message + "getmessages";
        getMessageList = message + "getmessagelist";
        getNewMessage = message + "getnewmessage";
        readMessage = message + "readmessage";
        updateMessageRead = message + "updatemessageread";

        getAllRelativeInfo = relative + "getallrelativeinfo";
        insertRelativeInfo = relative + "insertrelativeinfo";
        getUnverifiedRelatives = relative + "getunverified";
        verifyRealName = relative + "verifyrealname";
        updateRealName = relative + "updaterealname";
        updateIdCard = relative + "updateidcard";
        // Ends in "updatemobile" like updateUserMobile; only the "/relative/" versus "/user/"
        // prefix tells the two addresses apart.
        updateMobileNumber = relative + "updatemobile";
        updateBirthday = relative + "updatebirthday";
        updateGender = relative + "updategender";
        updateHeight = relative + "updateheight";
        updateWeight = relative + "updateweight";
        updateBloodType = relative + "updatebloodtype";
        updateRelationship = relative + "updaterelationship";
        updateInsuranceCard = relative + "updateinsurancecard";
        insertMedicalCard = relative + "insertmedicalcard";
        updateMedicalCard = relative + "updatemedicalcard";
        deleteMedicalCard = relative + "deletemedicalcard";
        saveCard = relative + "savecard";
        deleteCard = relative + "deletecard";
        uploadRelativeHeadshot = relative + "uploadheadshot";
        getRelativeMobileCode = relative + "getmobilecode";

        // Registration addresses sit under "/registration/"; e.g. getRegDoctorInfo ends in
        // "/api/registration/getdoctorinfo".
        getRegHospitalByAreaId = reg + "gethospitalbyarea";
        getLatestRegHospital = reg + "getlatesthospital";
        getRegDepartmentList = reg + "getdepartmentlist";
        getLatestRegDepartment = reg + "getlatestdepartment";
        getRegDoctorListByDeptId = reg + "getdoctorsbydept";
        getRegDoctorListByDate = reg + "getdoctorsbydate";
        getLatestRegDoctor = reg + "getlatestdoctor";
        getRegDoctorInfo = reg + "getdoctorinfo";
        getRegScheduleList = reg + "getschedulelist";
        collectionReg = reg + "collectdoctor";
        getComments = reg + "getcomments";
        addComment = reg + "addcomment";
        confirmReserve = reg + "confirmreserve";
        cancelReserve = reg + "cancelreserve";
        getMyRegister = reg + "getmyregister";
        getMyRegisterList = reg + "getmyregisterlist";
        getRegisterRecords = reg + "getregisterrecords";
        getQuickRegisterList = reg + "getquickregisterlist";
        getMyAttentionList = reg + "getmyattentionlist";

        findReport = report + "findreport";
        getAllReport = report + "getallreport";
        submitMedicalRecord = report + "submitmedicalrecord";
        reportRemind = report + "reportremind";
        getReportByBarcode = report + "getreportbybarcode";
        getReportByMedicalCard = report + "getreportbymedicalcard";
        getReportByMobile = report + "getreportbymobile";
        checkupByMobile = report + "checkupbymobile";
        getCheckupMobileCode = report + "getcheckupmobilecode";
        // getMedicalRecordUpdateList holds the report group's getupdatelist endpoint.
        getMedicalRecordUpdateList = report + "getupdatelist";
        getReportByQrCode = report + "getreportbyqrcode";
        findReportByMessage = report + "findreportbymessage";
        downloadAttachment = report + "downloadattachment";
        // reportUrl holds the report group's deleteattachment endpoint.
        reportUrl = report + "deleteattachment";
        updateMedicalRecord = report + "updatemedicalrecord";
        analyzeReport = report + "analyzereport";
        getPrintCode = report + "getprintcode";
        getHealthArchive = report + "gethealtharchive";
        getExceptionIndexList = report + "getexceptionindexlist";
        getIndicatorDetail = report + "getindicatordetail";
        getExceptionReportList = report + "getexceptionreportlist";
        getReportDetail = report + "getreportdetail";
        UPLOAD_URL = report + "upload";

        // The recommendation group is the last one assigned, so once setBaseUrl returns every
        // field reflects the new base.
        getStartYearMonth = recommend + "getstartyearmonth";
        getMyRecommended = recommend + "getmyrecommended";
        getRankingList = recommend + "getrankinglist";
        getRecommendList = recommend + "getrecommendlist";
    }
}
