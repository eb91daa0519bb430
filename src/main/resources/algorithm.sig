<algorithm function='clustering' pmml='ClusteringModel' vendor='Acme Analytics Ltd.' version='2.0'>
  <information>A no-op algorithm: build and apply succeed without doing anything; test always fails.</information>
  <domain name='Attributes' type='attribute'>
    <information>The input attributes.</information>
  </domain>
  <domain name='Cases' type='sequence'>
    <information>The cases.</information>
  </domain>
  <attribute name='Input' type='numerical' role='predictor'>
    <information>The input values, one per attribute and case.</information>
    <axis domain='Attributes'/>
    <axis domain='Cases'/>
  </attribute>
  <attribute name='Output' type='numerical' role='target'>
    <information>One output value per case.</information>
    <axis domain='Cases'/>
  </attribute>
  <task mode='build'>
    <information>Builds nothing.</information>
    <accessor attribute='Input' mode='read'/>
  </task>
  <task mode='apply'>
    <information>Writes nothing.</information>
    <accessor attribute='Input' mode='read'/>
    <accessor attribute='Output' mode='write'/>
  </task>
  <task mode='test'>
    <information>Always fails.</information>
    <accessor attribute='Input' mode='read'/>
    <accessor attribute='Output' mode='read'/>
  </task>
</algorithm>
