<%-- DbMAP management: fills the request's ServiceBean from the posted form and hands it to
     ManagementServlet's saveDbMAPGroup, which reads it as the request attribute "service". --%>
<jsp:useBean id="service" class="DbMAP.management.beans.ServiceBean" scope="request"/>
<jsp:setProperty name="service" property="*"/>
<jsp:forward page="DbMAPManagement?function=saveDbMAPGroup"/>
