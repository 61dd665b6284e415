package com.huawei.bsp.redis.serializer;

import com.huawei.bsp.redis.Serializer;
import com.huawei.bsp.redis.serializer.impl.JsonSerializer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * redis 序列化管理类
 */
public final class BeanSerializerMgr 
{
	private static final Map<String, BeanSerializer> SERIALIZERS = new ConcurrentHashMap<String, BeanSerializer>();
	
	static 
	{
		SERIALIZERS.put("json", new JsonSerializer());
	}

	/**
	 * 构造函数
	 */
	private BeanSerializerMgr()
	{}
	
	/**
	 * 获取bean序列化器
	 * @param sName 序列化标志
	 * @return BeanSerializer bean序列化器
	 */
	public static BeanSerializer getBeanSerializer(String sName)
	{
		return SERIALIZERS.get(sName);
	}
	
	/**
	 * 注册Serializer
	 * @param sName Serializer注册名称，为null则直接返回
	 * @param serializer 序列化
	 */
	public static void registerSerializer(String sName, BeanSerializer serializer)
	{
		if( null == sName )
		{
			return;
		}
		
		SERIALIZERS.put(sName, serializer);
	}
	
	/**
	 * 获取bean序列化器
	 * @param clazz Class
	 * @return BeanSerializer bean序列化器
	 * 
	 */
	public static BeanSerializer getBeanSerializer(Class<?> clazz)
	{
		Serializer serialAnn = clazz.getAnnotation(Serializer.class);
		String type = null == serialAnn ? "json" : serialAnn.value();
		
		return SERIALIZERS.get(type);
	}
}
