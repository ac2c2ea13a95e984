<!-- Stand-in for a web app's debug page, served by any plain file server. -->
<html>
<head><title>Minex debug</title></head>
<body>Minex web application is running
<form><input type="hidden" name="vallevo-web-info" value="minexweb 2.4 build 118"></form>
</body>
</html>
