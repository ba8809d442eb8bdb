package com.ms.com;

/** Stand-in for Microsoft VM's COM service provider: hands back in result[0] the service asked for. */
public interface IServiceProvider
{
    void QueryService(String service, String iid, Object[] result);
}
