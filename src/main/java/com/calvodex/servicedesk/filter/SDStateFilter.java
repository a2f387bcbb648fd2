/*
 * Lets a request through only when its path has the form "/STATE_ID/<digits>/<name>" and the name
 * is on one of three fixed allow-lists, and answers 404 otherwise. Three anchored patterns are
 * tried in a fixed order: a letters-only base name with an "_HD_<digits>.cc" suffix, then a view
 * name with a numeric suffix, then the whole last segment. The first match whose extracted name is
 * listed passes the request on and returns at once. All state is static and built once:
 * unmodifiable-size lists and compiled patterns shared by every request.
 */
package com.calvodex.servicedesk.filter;

import com.adventnet.iam.security.SecurityUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SDStateFilter implements Filter {
    /**
     * Full file names with extension, compared by exact, case-sensitive equality with the last
     * path segment taken by PATH_EXTRACTION.
     */
    private static final List<String> ALLOWED_URL = Arrays.asList(
        "WOAssociatedPOListView.cc","AutoAssignWsView.cc","GroupsView.cc","DomainView.cc","RemoteDataView.cc",
        "UpgradeDowngradeLicenses.cc","LoanableAssetsListView.cc","GroupView.cc","GroupDisplayView.cc",
        "HfWsToInstallListView.cc","ExportImportCentralView.cc","LoanRegistryListView.cc","Agreements.cc",
        "Groups.cc","CredentialsLibraryListView.cc","POAssociatedWOListView.cc","HotfixWorkstationListView.cc",
        "NetworkListView.cc","WorkstationViewForGraph.cc","LicenseAgreementListView.cc","HotfixListView.cc",
        "LoanedAssetsListView.cc","CALListView.cc","SoftwareLicenseTypes.cc","LoanExpiredAssetsListView.cc",
        "SWUnlicencedInstallationView.cc","AllSoftwareLicenceView.cc","SuiteInstallations.cc","SWLicencedInstallationView.cc",
        "LoanSelectResourcesView.cc","ChangeTypeList.cc","SiteListView.cc","RequestAdditionalFieldListView.cc",
        "SearchSiteView.cc","GroupListView.cc","CFChangesList.cc","HolidayListView.cc",
        "ContractListView.cc","AssociateDependency.cc","DependencyRequests.cc","ChangesList.cc","ShowChangeTemplate.cc",
        "ChooserListTypeInline.cc","ListViewConfigurations.cc","FilterCreateForm.cc","TableLayoutCustomization.cc",
        "DummyListView.cc","TabCustomization.cc","UserMergeListView.cc","RenewedList.cc","ChildList.cc","ContractsView.cc",
        "ContractAssetsView.cc","AssociatedChangeIncidents.cc","AssociatedIncidentsCausedByChange.cc",
        "AssociateNewIncidentsCausedByChange.cc","AssociateNewChangeIncidents.cc","SLADefListView.cc","ArcWOTaskView.cc",
        "ServiceList.cc","ArchiveRequestsView.cc","WsRequestsHistory.cc",
        "ChangesForAsset.cc","AssetView.cc","MobileApplicationsView.cc",
        "HWAuditChangesListView.cc","SWAuditChangesListView.cc","ErrorLogView.cc",
        "People_Workstation_1.cc","OperatingSystemView.cc",
        "CIRelationshipViews.cc",
        "DatabaseView.cc","MySQLView.cc","OracleView.cc","SybaseView.cc","DB2View.cc",
        "CIRelationshipListView.cc",
        "AllRelationshipViews.cc","ImpactList.cc",
        "DepartmentEntry.cc","AssociateCIListView.cc","AccessPoint_Firewall_1.cc","AccessPoint_Firewall_2.cc",
        "AccessPoint_Server_1.cc","AccessPoint_Server_2.cc","AccessPoint_Workstation_1.cc","AccessPoint_Workstation_2.cc","AddRelListView.cc",
        "AddRelationShipAttribute.cc","AddRelforAsset.cc","AllCISView.cc","ApacheView.cc",
        "ApplicationView.cc",
        "BS_SoftwareInstallation_1.cc","BS_SoftwareInstallation_2.cc",
        "BusinessServiceView.cc","BusinessService_SG_1.cc","BusinessService_SG_2.cc","BusinessService_Server_1.cc",
        "BusinessService_Server_2.cc","CIRelationshipListAttView.cc","CMDBListView.cc","Cluster_SD_1.cc",
        "Cluster_SD_2.cc","Cluster_Server_1.cc","Cluster_Server_2.cc","DatacenterView.cc",
        "Department_People_1.cc","Department_People_2.cc","DocumentView.cc","FailedWsListView.cc","IISView.cc",
        "ITService_Application_1.cc","ITService_Application_2.cc","ITService_BusinessService_1.cc","ITService_BusinessService_2.cc",
        "ITService_SWIns_1.cc","ITService_SWIns_2.cc","ITService_Server_1.cc","ITService_Server_2.cc","ITService_SupportGroup_1.cc",
        "ITService_SupportGroup_2.cc","LDAPDomainsView.cc","MSSQLView.cc","NetworkListView.cc","NetworkView.cc",
        "Network_Router_1.cc","Network_Router_2.cc","Network_SG_1.cc","Network_SG_2.cc","Network_Server_1.cc","Network_Server_2.cc",
        "Network_Switch_1.cc","Network_Switch_2.cc","Network_Workstation_1.cc","Network_Workstation_2.cc",
        "NewCITypeCanvas.cc","People_Server_1.cc","People_Server_2.cc","People_Workstation_1.cc","People_Workstation_2.cc",
        "Rack_Datacenter_1.cc","Rack_Datacenter_2.cc","Rack_Server_1.cc","Rack_Server_2.cc","RelationshipTypesListView.cc",
        "Router_Firewall_1.cc","Router_Firewall_2.cc","Router_Router_1.cc","Router_Router_2.cc",
        "Router_SupportGroup_1.cc","Router_SupportGroup_2.cc","Router_SwitchPort_1.cc","Router_SwitchPort_2.cc","SD_SWIns_1.cc",
        "SD_SWIns_2.cc","SWIns_SWIns_1.cc","SWIns_SWIns_2.cc","Server_DC_1.cc","Server_DC_2.cc","Server_Router_1.cc","Server_Router_2.cc",
        "Server_SD_1.cc","Server_SD_2.cc","Server_Server_1.cc","Server_Server_2.cc","Server_SupportGroup_1.cc","Server_SupportGroup_2.cc",
        "SoftwareInfoView_1.cc","SoftwareInstallationView.cc","StageList.cc","SwitchPort_Firewall_1.cc","SwitchPort_Firewall_2.cc",
        "SwitchPort_Server_1.cc","SwitchPort_Server_2.cc","Switch_SupportGroup_1.cc","Switch_SupportGroup_2.cc","Switch_SwitchPort_1.cc",
        "Switch_SwitchPort_2.cc","Switch_Switch_1.cc","Switch_Switch_2.cc","WebServerView.cc","ClusterView.cc","Workstation_Printer_1.cc",
        "Workstation_Printer_2.cc","Workstation_SD_1.cc","Workstation_SD_2.cc","AESettings.do","CredentialsLibrary.do","DomainDiscovery.do","EditDomain.do","EditNetwork.do",
        "ExportImport.do","ImportWindowsWS.do","NodeDiscovery.do","ViewResourceContracts.do","WSAction.do","WSInvokeScan.do","WsScanSettings.do","GroupListView.do",
        "GroupResourcesDef.do",
        "BulkEditRequest.do","WorkOrder.do","HotfixDetailView.do","HotfixListView.do",
        "SWWorkstationListView.do","SoftwareHome.do","ViewCIDetails.do","ConnectRemoteHost.do",
        "AdditionalFieldListViewAccount.cc","SAMLListView.cc","SharedDomainView.cc","LDAPDomainsView.cc","TimeSheetListView.cc"
    );
    
    /**
     * Base names without suffix, compared with the group taken by HD_SUFFIX_PATTERN; that group
     * holds letters only, so a name with a digit or underscore here could never match.
     */
    private static final List<String> ALLOWED_HD = Arrays.asList(
        "LoanedAssetsListView","LoanExpiredAssetsListView",
        "ContractListView","GroupDisplayView","WOAssociatedPOListView","LoanRegistryListView","Groups",
        "POAssociatedWOListView","GroupView","GroupsView",
        "LoanSelectResourcesView","ChangeTypeList","SiteListView","RequestAdditionalFieldListView","SearchSiteView","GroupListView",
        "CFChangesList","HolidayListView","LoanableAssetsListView",
        "AssociateDependency","DependencyRequests","ChangesList","ShowChangeTemplate","TabCustomization",
        "FilterCreateForm","GridCustomization","ListViewConfigurations","TableLayoutCustomization","DummyListView",
        "RenewedList","ChildList","ContractsView","ContractAssetsView","AssociatedChangeIncidents",
        "AssociatedIncidentsCausedByChange","AssociateNewIncidentsCausedByChange","AssociateNewChangeIncidents",
        "SLADefListView","ArcWOTaskView","ArchiveRequestsView","ServiceList","WsRequestsHistory",
        "ErrorLogView","NewCommonList","CMDBListView","AddRelListView","AllCISView","AssociateCIListView","CIRelationshipListAttView",
        "ChangesForAsset","DepartmentEntry","ImpactList","NewCITypeCanvas","RelationshipTypesListView","ServicesView",
        "AccountListView","AdditionalFieldListViewAccount",
        "CABSearchView","CABList","ChangeStageRoleList","TimeSheetListView","BillReportListView","BillRuleView","ServicePlanView",
        "TopUpPlanView","ViewOtherContractView","AccountContractsListView","ContractUsageView",
        "WorklogAdditionalCostItemsROView","WorklogAdditionalCostItemsView","BackupTechView"
    );
    
    /**
     * View names compared with the group taken by VIEW_PATTERN, which may contain underscores, as
     * "Department_People" does.
     */
    private static final List<String> ALLOWED_VIEW = Arrays.asList(
        "RelView","CITypeView","Department_People"
    );
    
    /**
     * The group is the last segment, with anything but a slash; "/STATE_ID/12/GroupsView.cc" gives
     * "GroupsView.cc", while "/STATE_ID/12/a/b" does not match.
     */
    private static final Pattern PATH_EXTRACTION = Pattern.compile("^/STATE_ID/[0-9]+/([^/]+)$");
    /**
     * "/STATE_ID/7/GroupView_HD_3.cc" gives "GroupView"; digits or underscores in the base name
     * make the match fail.
     */
    private static final Pattern HD_SUFFIX_PATTERN = Pattern.compile("^/STATE_ID/[0-9]+/([A-Za-z]+)_HD_[0-9]+\\.cc$");
    /**
     * The greedy group backtracks to leave "_<digits>" for the suffix. For
     * "/STATE_ID/4/RelView_2_HD_9.cc" it first takes "RelView_", fails on "2", then settles on
     * "RelView". For "Department_People_1.cc" it gives "Department_People".
     */
    private static final Pattern VIEW_PATTERN = Pattern.compile("^/STATE_ID/[0-9]+/([A-Za-z_]+)_[0-9]+(?:_HD_[0-9]+)?\\.cc$");
    
    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain fc) throws IOException, ServletException {
        
        // Both casts assume HTTP objects; any other kind throws ClassCastException before any
        // check runs.
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        
        // Every pattern below is applied to this path, not to the raw request URI.
        String forwardPath= com.adventnet.iam.security.SecurityUtil.getRequestPath(request);
        Matcher hdMatcher=HD_SUFFIX_PATTERN.matcher(forwardPath);
            // A path with the HD suffix but an unlisted base name is not rejected here; it falls
            // through to the view and plain-name checks.
            if (hdMatcher.matches()) {
            String baseName = hdMatcher.group(1);
            if (ALLOWED_HD.contains(baseName)) {
                fc.doFilter(request, response);
                // Returning stops a second chain call and the 404 below from running after the
                // request was passed on.
                return;
            }
        }
        
        Matcher viewMatcher = VIEW_PATTERN.matcher(forwardPath);
        // The pattern is anchored at both ends, so find() here succeeds only on a match of the
        // whole path.
        if (viewMatcher.find()) { 
            String viewName = viewMatcher.group(1); 
            if (ALLOWED_VIEW.contains(viewName)) {
                fc.doFilter(request, response);
                // Same early return as for the HD case.
                return;
            }
        }
        
        Matcher matcher=PATH_EXTRACTION.matcher(forwardPath);
            // Anchored as well, so a path with extra segments or a different prefix never matches.
            if(matcher.find()){
            String fileName=matcher.group(1);
            // Here the extension is part of the name, so "GroupsView.cc" passes but
            // "GroupsView.do" does not.
            if(ALLOWED_URL.contains(fileName)){
                fc.doFilter(request, response);
                return;
            }
        }
        // Reached when no pattern matches or no extracted name is on its list; the request never
        // reaches the chain.
        response.sendError(HttpServletResponse.SC_NOT_FOUND); // HTTP Error 404
    }
   }
