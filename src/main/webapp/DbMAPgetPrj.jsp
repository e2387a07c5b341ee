<%-- Mock-up of a DbMAP group's project service, mapped by ManagementServlet's saveAllChanges at
     <group URL>/DbMAPgetPrj.jsp (ServletGroup.getFakePreviewDef). It keeps no project. --%>
<%@ page contentType="text/plain" %>DbMAP project service mock-up at <%= request.getServletPath() %>: no project is kept.
